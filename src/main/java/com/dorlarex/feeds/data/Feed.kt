package com.dorlarex.feeds.data

/**
 * One followed feed as Store reads it. title is the custom title, else the feed's own, else the
 * url; unread counts the feed's unread, unmuted articles.
 */
data class Feed(
    val id: Long,
    val kind: String,
    val url: String,
    val title: String,
    val siteUrl: String,
    val iconUrl: String,
    val folderId: Long?,
    val display: String,
    val layout: String,
    val muted: String,
    val lastOk: Long,
    val error: String,
    val fails: Int,
    val summaryOnly: Boolean,
    val unread: Int,
)
