/*
 * Sends one HttpRequest over HttpURLConnection and turns the reply into an HttpResponse with its
 * status, body text and headers. Fixed client headers are set first and the request's own headers
 * after them. Any body is written next, then the response or error stream is read, gunzipped when
 * the server says gzip, and capped at 32 MB. The connection is disconnected in every case, also
 * when reading throws.
 */
package com.dorlarex.feeds.sync.accounts

import com.dorlarex.feeds.core.sync.Http
import com.dorlarex.feeds.core.sync.HttpRequest
import com.dorlarex.feeds.core.sync.HttpResponse
import com.dorlarex.feeds.core.sync.SyncException
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream

/**
 * `Http` on `HttpURLConnection`: gzip responses decompressed, the body read as
 * UTF-8, headers without the status line.
 */
object AndroidHttp : Http {

    /** The largest response read: 32 MB. */
    private const val CAP = 32 * 1024 * 1024

    override fun send(request: HttpRequest): HttpResponse {
        val connection = URL(request.url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = request.method
            connection.connectTimeout = 30_000
            connection.readTimeout = 30_000
            connection.instanceFollowRedirects = true
            connection.useCaches = false
            // The request's headers are set after these, and setRequestProperty replaces a value,
            // so a caller can override User-Agent or Accept-Encoding.
            connection.setRequestProperty("User-Agent", "Feeds/0.1 (DorlaRex; e-ink RSS reader)")
            connection.setRequestProperty("Accept-Encoding", "gzip")
            for ((name, value) in request.headers) {
                connection.setRequestProperty(name, value)
            }
            request.body?.let { body ->
                val bytes = body.toByteArray()
                connection.doOutput = true
                // toByteArray encodes as UTF-8, and the Content-Length sent is the byte count, not
                // the character count.
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { it.write(bytes) }
            }

            val status = connection.responseCode
            // For codes of 400 and above, inputStream throws, so errorStream is read instead; it
            // may be null when there is no body, and then the text becomes "".
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            val text = stream?.let { raw ->
                val input =
                    if ("gzip".equals(connection.contentEncoding, ignoreCase = true)) {
                        GZIPInputStream(raw)
                    } else {
                        raw
                    }
                input.use { source ->
                    val out = ByteArrayOutputStream()
                    val buffer = ByteArray(16 * 1024)
                    while (true) {
                        val n = source.read(buffer)
                        if (n < 0) break
                        out.write(buffer, 0, n)
                        // The check runs after each write and counts decompressed bytes, so up to
                        // one 16 KB buffer past CAP is read before SyncException is thrown with
                        // the real status.
                        if (out.size() > CAP) throw SyncException(status, "the answer is larger than 32 MB")
                    }
                    out.toString(Charsets.UTF_8.name())
                }
            }.orEmpty()

            // The status line comes under a null key; it is left out.
            val headers =
                connection.headerFields
                    .filterKeys { it != null }
                    .mapValues { (_, values) -> values.toList() }
            return HttpResponse(status, text, headers)
        } finally {
            // Runs after a normal return and also after SyncException or an I/O error.
            connection.disconnect()
        }
    }
}
