package com.dorlarex.feeds.core

/** One feed entry; timestamps are null when unknown. */
data class ParsedItem(
    val id: String,
    val url: String,
    val externalUrl: String,
    val title: String,
    val author: String,
    val published: Long?,
    val updated: Long?,
    val summaryHtml: String,
    val contentHtml: String,
    val imageUrl: String,
    val enclosures: List<Enclosure>,
    val categories: List<String>,
)
