/*
 * Implements SyncClient against Feedbin's v2 JSON API. Every call goes through request, which
 * attaches Basic credentials and passes the response to Web.check before any body is parsed.
 * Subscriptions joins the taggings list onto subscriptions by feed_id. newEntries follows Link
 * pagination and returns the cursor in its EntryBatch, so the caller must keep it and pass it
 * back. Read and starred changes are posted in slices of 1000 ids.
 */
package com.dorlarex.feeds.core.sync

import com.dorlarex.feeds.core.feed.Dates
import java.io.IOException
import java.time.Instant

/**
 * Feedbin client. HTTP Basic auth, `mode=extended` entries, tagging-based folders.
 *
 * Incremental sync follows `Link` pagination from a `since` cursor holding the newest
 * `created_at` seen, in epoch ms.
 */
class FeedbinClient(
    private val http: Http,
    private val user: String,
    private val password: String,
    server: String = DEFAULT_SERVER,
) : SyncClient {

    override val kind = "feedbin"
    /**
     * No token is kept; the user and password go out with every request.
     */
    override val session = ""   // email/password is the credential

    private val api = Web.base(server) + "/v2"

    @Throws(IOException::class)
    override fun signIn() { request("GET", "$api/authentication.json") }

    @Throws(IOException::class)
    override fun subscriptions(): Subscriptions {
        // feed_id -> tag names.
        val tags = HashMap<String, MutableList<String>>()
        // A LinkedHashSet keeps tag names in first-seen order with repeats dropped.
        val names = LinkedHashSet<String>()
        for (raw in asList(json("$api/taggings.json"))) {
            val tag = asObj(raw)
            val name = text(tag, "name").trim()
            if (name.isEmpty()) continue
            names.add(name)
            // A feed tagged several times collects every tag name, in order.
            tags.getOrPut(text(tag, "feed_id")) { ArrayList() }.add(name)
        }
        val feeds = asList(json("$api/subscriptions.json")).map { raw ->
            val s = asObj(raw)
            val id = text(s, "feed_id")
            RemoteFeed(id, text(s, "feed_url"), text(s, "title"), text(s, "site_url"), tags[id] ?: emptyList())
        }.filter { it.remoteId.isNotEmpty() && it.url.isNotEmpty() }
        return Subscriptions(feeds, names.toList())
    }

    @Throws(IOException::class)
    override fun newEntries(cursor: String, max: Int): EntryBatch {
        // A cursor that isn't a number, such as an empty one, means a full fetch limited to max. A
        // numeric cursor means an incremental fetch limited to HARD_CAP.
        val since = cursor.toLongOrNull()
        val cap = if (since != null) HARD_CAP else max
        val sinceParam = if (since != null) "&since=${Web.enc(iso(since))}" else ""
        var next: String? = "$api/entries.json?per_page=100&mode=extended$sinceParam"
        val out = ArrayList<RemoteEntry>()
        var newest = since ?: 0L
        // A page can overshoot the cap, which take(cap) trims. For example, with max 250, three
        // 100-entry pages give 300 entries, and 250 are returned.
        while (next != null && out.size < cap) {
            val resp = request("GET", next)
            for (raw in asList(parseJson(resp.body, NAME))) {
                val e = asObj(raw)
                out.add(entryOf(e))
                // The cursor advances on created_at.
                Dates.parse(text(e, "created_at"))?.let { if (it > newest) newest = it }
            }
            next = Web.nextLink(resp.header("Link"))
        }
        // When no created_at beats the starting value, the incoming cursor is returned unchanged,
        // so an empty first sync stays empty.
        return EntryBatch(out.take(cap), if (newest > 0) newest.toString() else cursor)
    }

    @Throws(IOException::class)
    override fun states(): RemoteStates =
        RemoteStates(
            asList(json("$api/unread_entries.json")).map { asText(it) }.toSet(),
            asList(json("$api/starred_entries.json")).map { asText(it) }.toSet(),
        )

    @Throws(IOException::class)
    override fun entries(ids: List<String>, starred: Boolean): List<RemoteEntry> =
        ids.chunked(100).flatMap { slice ->
            asList(json("$api/entries.json?mode=extended&ids=${slice.joinToString(",")}"))
                .map { entryOf(asObj(it)) }
        }

    @Throws(IOException::class)
    override fun setRead(ids: List<String>, read: Boolean) {
        // Marking entries read removes them from Feedbin's unread list, and marking them unread
        // adds them back.
        for (slice in ids.chunked(1000)) {
            val body = """{"unread_entries":${Web.idArray(slice)}}"""
            request("POST", "$api/${if (read) "unread_entries/delete.json" else "unread_entries.json"}", body)
        }
    }

    @Throws(IOException::class)
    override fun setStarred(ids: List<String>, starred: Boolean) {
        for (slice in ids.chunked(1000)) {
            val body = """{"starred_entries":${Web.idArray(slice)}}"""
            // Starring posts to the list, and unstarring posts to its delete endpoint.
            request("POST", "$api/${if (starred) "starred_entries.json" else "starred_entries/delete.json"}", body)
        }
    }

    // --- wiring ---

    @Throws(IOException::class)
    private fun request(method: String, url: String, body: String? = null): HttpResponse {
        val headers = linkedMapOf("Authorization" to Web.basic(user, password), "Accept" to "application/json")
        // Content-Type is sent only with a body, that is, on POSTs.
        if (body != null) headers["Content-Type"] = "application/json; charset=utf-8"
        return Web.check(http.send(HttpRequest(method, url, headers, body)), NAME)
    }

    @Throws(IOException::class)
    private fun json(url: String): Any? = parseJson(request("GET", url).body, NAME)

    companion object {
        private const val NAME = "Feedbin"
        const val DEFAULT_SERVER = "https://api.feedbin.com"
        // This ceiling replaces the caller's max on incremental pulls.
        const val HARD_CAP = 5000

        // For example, 0 becomes "1970-01-01T00:00:00Z", which is URL-encoded into the since
        // parameter.
        internal fun iso(ms: Long): String = Instant.ofEpochMilli(ms).toString()

        internal fun entryOf(m: Map<String, Any?>): RemoteEntry {
            // mode=extended puts a lead image in `images.size_1.cdn_url`, falling back to
            // `images.original_url`.
            val images = obj(m, "images")
            val cdnUrl = text(obj(images, "size_1"), "cdn_url")
            return RemoteEntry(
                text(m, "id"),
                text(m, "feed_id"),
                text(m, "url"),
                text(m, "title"),
                text(m, "author"),
                // No `published` falls back to `created_at`.
                Dates.parse(text(m, "published")) ?: Dates.parse(text(m, "created_at")),
                text(m, "content"),
                text(m, "summary"),
                cdnUrl.ifEmpty { text(images, "original_url") },
            )
        }
    }
}
