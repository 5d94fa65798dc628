/*
 * Transport seam: FeedbinClient sends every request through send, which may throw IOException.
 */
package com.dorlarex.feeds.core.sync

import java.io.IOException

/** Sends one request. */
fun interface Http {
    @Throws(IOException::class)
    fun send(request: HttpRequest): HttpResponse
}
