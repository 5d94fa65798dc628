// Stands in for web sites: serves feeds, pages and pictures put in memory, with ETag, Last-Modified and 304.
package stubs

import java.net.URLConnection
import java.security.MessageDigest
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

class WebStub : Stub() {
    class Page(val bytes: ByteArray, val type: String, val modified: Long, val etag: String)

    val pages = HashMap<String, Page>()

    /** Serves [bytes] at [path] ("/feed.xml"), modified now. */
    @Synchronized fun put(path: String, bytes: ByteArray, type: String = typeOf(path)) {
        val tag = MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }.take(16)
        pages[path] = Page(bytes, type, java.time.Instant.now().toEpochMilli() / 1000 * 1000, "\"$tag\"")
    }

    fun put(path: String, text: String, type: String = typeOf(path)) = put(path, text.toByteArray(), type)

    @Synchronized fun clear() = pages.clear()

    override fun serve(c: Call) {
        val page = pages[c.path] ?: return c.reply(404, "not found", "text/plain")
        val since = runCatching { ZonedDateTime.parse(c.header("If-Modified-Since"), HTTP_DATE).toInstant().toEpochMilli() }.getOrNull()
        // If-None-Match is matched by substring, so "*", which HTTP treats as matching any
        // existing page, gets a 200 here instead of a 304.
        val fresh = c.header("If-None-Match").let { if (it.isNotEmpty()) page.etag in it else since != null && since >= page.modified }
        val headers = mapOf("ETag" to page.etag,
            "Last-Modified" to HTTP_DATE.format(ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(page.modified), ZoneOffset.UTC)))
        if (fresh) c.reply(304, headers = headers, type = page.type) else c.reply(200, page.bytes, page.type, headers)
    }

    companion object {
        private val HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME

        fun typeOf(path: String): String = when (path.substringAfterLast('.').lowercase()) {
            "rss" -> "application/rss+xml"
            "atom" -> "application/atom+xml"
            "json" -> "application/feed+json"
            "html", "htm" -> "text/html; charset=utf-8"
            "xml", "opml" -> "text/xml; charset=utf-8"
            else -> URLConnection.guessContentTypeFromName(path) ?: "application/octet-stream"
        }
    }
}
