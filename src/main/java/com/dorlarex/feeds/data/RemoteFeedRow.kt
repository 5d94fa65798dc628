/*
 * Plain value holder pairing a feed's local id with its remote id.
 */
package com.dorlarex.feeds.data

data class RemoteFeedRow(
    val id: Long,
    val remoteId: String,
    val url: String,
    val title: String,
    val siteUrl: String,
    val folderId: Long?,
    val muted: String
)
