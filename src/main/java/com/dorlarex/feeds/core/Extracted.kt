package com.dorlarex.feeds.core

/**
 * The result of extracting readable content from a fetched page. [usable]
 * tells whether the extraction is good enough to be used.
 */
data class Extracted(
    val title: String,
    val byline: String,
    val html: String,
    val textLength: Int,
    val usable: Boolean,
    val leadImageUrl: String,
)
