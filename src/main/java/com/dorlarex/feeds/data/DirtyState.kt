/*
 * Carries an article's id and remoteId with its read and starred flags and stateAt.
 */
package com.dorlarex.feeds.data

data class DirtyState(
    val id: Long,
    val remoteId: String,
    val read: Boolean,
    val starred: Boolean,
    val stateAt: Long,
)
