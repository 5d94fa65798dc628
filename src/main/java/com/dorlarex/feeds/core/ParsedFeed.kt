package com.dorlarex.feeds.core

/**
 * A parsed feed with its metadata, items and [format].
 */
data class ParsedFeed(
    val title: String,
    val siteUrl: String,
    val selfUrl: String,
    val description: String,
    val iconUrl: String,
    val items: List<ParsedItem>,
    val format: String,
)
