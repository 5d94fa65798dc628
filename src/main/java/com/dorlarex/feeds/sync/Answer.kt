package com.dorlarex.feeds.sync

/** What a fetch gave back: the address after its redirects, the body, and the caching headers. */
class Answer(
    val status: Int,
    val url: String,
    val bytes: ByteArray,
    val contentType: String?,
    /** The server's caching headers, blank when absent. */
    val etag: String,
    val lastModified: String,
)
