/*
 * Closed set of list scopes: five fixed singletons plus four data cases.
 */
package com.dorlarex.feeds.data

/** What the current list is showing. */
sealed class Scope {
    object All : Scope()
    object Recent : Scope()
    object Starred : Scope()
    object Saved : Scope()
    object Today : Scope()
    /**
     * Data cases compare by value, so equal queries or ids count as equal.
     */
    data class Search(val query: String) : Scope()
    data class InFeed(val id: Long) : Scope()
    data class InFolder(val id: Long) : Scope()
    data class InEdition(val id: Long) : Scope()
}
