/*
 * Fetches a feed address and returns an Answer or throws NetError. Each hop opens a fresh
 * connection carrying the caller's caching headers and any cookie for that hop's address. A
 * redirect moves on to the next hop, a 304 returns an empty body, and a 2xx body is read through
 * gzip if needed and capped in size.
 */
package com.dorlarex.feeds.sync

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream

/**
 * Fetching over HttpURLConnection. Redirects are followed here, up to seven
 * hops, with relative locations resolved against the current address.
 */
object Net : Fetcher {

    const val AGENT = "Feeds/0.1 (DorlaRex; e-ink RSS reader)"

    // Largest body accepted.
    private const val CAP = 12 * 1024 * 1024

    /** Supplies the Cookie header for an address, or `null` for none. */
    @Volatile var cookies: (url: String) -> String? = { null }

    /**
     * return@repeat only ends the current hop, so a redirect starts the next iteration with the
     * new target; each hop returns or throws unless it redirects.
     */
    override fun get(url: String, etag: String, lastModified: String): Answer {
        var target = url
        repeat(7) {
            val conn = (URL(target).openConnection() as HttpURLConnection)
            try {
                // Redirects are followed by hand.
                conn.instanceFollowRedirects = false
                conn.connectTimeout = 20_000
                conn.readTimeout = 20_000
                conn.setRequestProperty("User-Agent", AGENT)
                conn.setRequestProperty("Accept",
                    "application/rss+xml, application/atom+xml, application/feed+json, "
                        + "application/xml;q=0.9, text/xml;q=0.9, text/html;q=0.8, */*;q=0.5")
                conn.setRequestProperty("Accept-Encoding", "gzip")
                if (etag.isNotEmpty()) conn.setRequestProperty("If-None-Match", etag)
                if (lastModified.isNotEmpty()) conn.setRequestProperty("If-Modified-Since", lastModified)
                // The lookup runs once per hop with that hop's address, so a redirect to another
                // host gets that host's cookie.
                try { cookies(target)?.takeIf { it.isNotEmpty() }?.let { conn.setRequestProperty("Cookie", it) } }
                catch (e: Exception) { /* a failing cookie lookup is ignored */ }

                val code = conn.responseCode
                // A 304 falls inside 300..399 and is left out here, so it is not treated as a
                // redirect.
                if (code in 300..399 && code != 304) {
                    val next = conn.getHeaderField("Location")
                        ?: throw NetError(code, "redirect without a place")
                    target = URL(URL(target), next).toString() // relative locations too
                    return@repeat
                }
                if (code == 304) {
                    // The caller's own etag and lastModified are echoed back, so stored caching
                    // values stay as they were.
                    return Answer(code, target, ByteArray(0), conn.contentType, etag, lastModified)
                }
                if (code !in 200..299) throw NetError(code, "the server answered $code")

                val raw = conn.inputStream
                val body = if ("gzip".equals(conn.contentEncoding, true)) GZIPInputStream(raw) else raw
                val out = ByteArrayOutputStream()
                body.use {
                    val buf = ByteArray(16 * 1024)
                    var n = it.read(buf)
                    while (n >= 0) {
                        out.write(buf, 0, n)
                        // The check runs after each chunk of at most 16 KB, on the decoded size,
                        // so a body one byte over 12 MiB fails. Status 0 marks a failure with no
                        // HTTP status.
                        if (out.size() > CAP) throw NetError(0, "larger than 12 MB")
                        n = it.read(buf)
                    }
                }
                // Absent headers become blank strings, which the Fetcher contract reads as none.
                return Answer(code, target, out.toByteArray(), conn.contentType,
                    conn.getHeaderField("ETag") ?: "",
                    conn.getHeaderField("Last-Modified") ?: "")
            } finally {
                // This also runs when a hop redirects or throws, so no connection is left open.
                conn.disconnect()
            }
        }
        // Reached only after seven hops in a row each answered with a redirect.
        throw NetError(0, "too many redirects")
    }
}
