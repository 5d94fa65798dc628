package com.dorlarex.feeds.sync

import java.io.IOException

/** Fetches a feed body from a server, with conditional caching headers. */
fun interface Fetcher {
    /** `GET url` carrying the given caching headers (blank when there are none). */
    @Throws(IOException::class)
    fun get(url: String, etag: String, lastModified: String): Answer
}
