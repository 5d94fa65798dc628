package com.dorlarex.feeds.core.sync

/** An entry as delivered by a remote; ids are in the *remote* namespace. */
data class RemoteEntry(
    val remoteId: String,
    val feedRemoteId: String,
    val url: String,
    val title: String,
    val author: String,
    val published: Long?,
    val contentHtml: String,
    val summaryHtml: String,
    val imageUrl: String,
)
