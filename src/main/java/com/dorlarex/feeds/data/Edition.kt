/*
 * Sums up one edition: its target, when it was made, and its total and unread counts.
 */
package com.dorlarex.feeds.data

data class Edition(
    val id: Long,
    val target: Long,
    val made: Long,
    val count: Int,
    val unread: Int,
)
