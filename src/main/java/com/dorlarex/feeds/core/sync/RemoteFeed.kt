/*
 * One subscribed feed as a remote reports it, with its folder names.
 */
package com.dorlarex.feeds.core.sync

data class RemoteFeed(
    val remoteId: String,
    val url: String,
    val title: String,
    val siteUrl: String,
    val folders: List<String>,
)
