package com.dorlarex.feeds.core.sync

/** One outgoing request as plain data. */
data class HttpRequest(
    val method: String,
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    val body: String? = null,
)
