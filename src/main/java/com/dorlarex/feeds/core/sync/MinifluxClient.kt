package com.dorlarex.feeds.core.sync

import com.dorlarex.feeds.core.feed.Dates

/**
 * Miniflux backend over its REST/JSON API. Remote ids are the plain integer entry
 * ids the server returns, so read/starred/entry resolution uses them directly.
 * Auth is an `X-Auth-Token` API key or, when no key is set, Basic auth; there is no
 * session state, so [session] is empty. Every call goes through the injected [Http].
 */
class MinifluxClient(
    private val http: Http,
    server: String,
    private val apiKey: String,
    private val user: String = "",
    private val password: String = "",
) : SyncClient {

    override val kind = "miniflux"
    override val session = ""               // API-key / Basic auth: nothing to return on login
    private val api = "${Web.base(server)}/v1"

    private fun request(method: String, url: String, body: String? = null): HttpResponse {
        val headers = buildMap {
            // The API key takes precedence. Basic auth is used only when the key is empty.
            if (apiKey.isNotEmpty()) put("X-Auth-Token", apiKey) else put("Authorization", Web.basic(user, password))
            put("Accept", "application/json")
            if (body != null) put("Content-Type", "application/json")
        }
        return Web.check(http.send(HttpRequest(method, url, headers, body)), NAME)
    }

    private fun json(url: String): Any? = parseJson(request("GET", url).body, NAME)

    /**
     * Only checks that the credentials are accepted; the body is ignored.
     */
    override fun signIn() { request("GET", "$api/me") }

    override fun subscriptions(): Subscriptions {
        val folders = mutableSetOf<String>()
        for (c in asList(json("$api/categories"))) {
            categoryOf(asObj(c).text("title"))?.let { folders.add(it) }
        }
        val feeds = asList(json("$api/feeds")).mapNotNull {
            val f = asObj(it)
            val id = f.text("id")
            val url = f.text("feed_url")
            // Feeds without an id or feed_url are skipped, not reported.
            if (id.isEmpty() || url.isEmpty()) return@mapNotNull null
            // A feed's category joins folders even if the categories listing lacked it.
            val folder = categoryOf(f.obj("category").text("title"))?.also { name -> folders.add(name) }
            RemoteFeed(id, url, f.text("title"), f.text("site_url"), listOfNotNull(folder))
        }
        return Subscriptions(feeds, folders.toList())
    }

    // The "All" placeholder and blank titles carry no real category.
    private fun categoryOf(title: String): String? =
        title.trim().takeIf { it.isNotEmpty() && it != DEFAULT_CATEGORY }

    /**
     * One sweep of entries. Without a numeric cursor it walks newest-first up to
     * [max]; with one it collects every `id > cursor` entry ascending, up to
     * [HARD_CAP]. Either way the returned cursor is the highest id seen, or [cursor]
     * when there is none.
     */
    override fun newEntries(cursor: String, max: Int): EntryBatch {
        val after = cursor.toLongOrNull()
        val out = ArrayList<RemoteEntry>()
        var highest = after ?: 0L
        if (after == null) {
            var offset = 0
            while (out.size < max) {
                // Trims the last request so out never exceeds max; max 250 fetches 100, 100, then
                // 50. A max of zero or less fetches nothing.
                val take = minOf(PAGE, max - out.size)
                val page = entriesPage("$api/entries?order=id&direction=desc&limit=$take&offset=$offset")
                out.addAll(page)
                offset += page.size
                // A page shorter than requested is the end of the list.
                if (page.size < take) break
            }
        } else {
            var cur: Long = after
            while (out.size < HARD_CAP) {
                val page = entriesPage("$api/entries?order=id&direction=asc&limit=$PAGE&after_entry_id=$cur")
                out.addAll(page)
                // Ids that are not numbers count as 0, and an empty page leaves cur unchanged.
                val next = page.maxOfOrNull { it.remoteId.toLongOrNull() ?: 0L } ?: cur
                // Stops on a short page, or when the page's highest id does not pass cur, so a
                // repeated page cannot loop forever.
                if (page.size < PAGE || next <= cur) break
                cur = next
            }
        }
        // Scans every collected id in both modes, because the descending sweep has no running
        // maximum.
        for (e in out) e.remoteId.toLongOrNull()?.let { if (it > highest) highest = it }
        // With no positive numeric id, the caller's cursor comes back unchanged, even when it is
        // not a number.
        return EntryBatch(out, if (highest > 0) highest.toString() else cursor)
    }

    private fun entriesPage(url: String): List<RemoteEntry> =
        asObj(json(url)).list("entries").map { entryOf(asObj(it)) }

    override fun states(): RemoteStates {
        val (unread, uComplete) = all("status=unread")
        val (starred, sComplete) = all("starred=true")
        val bodies = LinkedHashMap<String, RemoteEntry>()
        // The map keeps each id where it was first seen, so the order stays unread first, then
        // starred-only.
        for (e in unread + starred) bodies[e.remoteId] = e   // dedupe by id; starred overrides unread's copy
        return RemoteStates(
            unread.map { it.remoteId }.toSet(),
            starred.map { it.remoteId }.toSet(),
            uComplete,
            sComplete,
            bodies.values.toList(),
        )
    }

    /** Every entry matching [filter], paging until `total`; incomplete (false) once [STATE_CAP] is reached. */
    private fun all(filter: String): Pair<List<RemoteEntry>, Boolean> {
        val out = ArrayList<RemoteEntry>()
        var offset = 0
        while (true) {
            val env = asObj(json("$api/entries?$filter&order=id&direction=desc&limit=$STATE_PAGE&offset=$offset"))
            val page = env.list("entries").map { entryOf(asObj(it)) }
            out.addAll(page)
            offset += page.size
            val total = asLong(env["total"]) ?: 0L
            // A missing total reads as 0, so the sweep ends after the first page.
            if (page.isEmpty() || offset >= total) return out to true
            // Checked only after a page is added, so out may pass STATE_CAP by part of a page.
            if (out.size >= STATE_CAP) return out to false
        }
    }

    override fun entries(ids: List<String>, starred: Boolean): List<RemoteEntry> =
        ids.mapNotNull { it.toLongOrNull() }.map { entryOf(asObj(json("$api/entries/$it"))) }

    override fun setRead(ids: List<String>, read: Boolean) {
        val status = if (read) "read" else "unread"
        // At most 500 ids per PUT. An empty list sends no request.
        for (chunk in ids.chunked(500)) {
            request("PUT", "$api/entries", """{"entry_ids":${Web.idArray(chunk)},"status":${Web.quote(status)}}""")
        }
    }

    /**
     * Bookmark toggle. The bookmark endpoint only toggles, so read the current flag
     * via `GET /entries/{id}` and toggle only on mismatch. Non-numeric ids are dropped.
     */
    override fun setStarred(ids: List<String>, starred: Boolean) {
        for (id in ids.mapNotNull { it.toLongOrNull() }) {
            // A missing or non-boolean starred field counts as not starred.
            val isStarred = asObj(json("$api/entries/$id"))["starred"] == true
            // Costs one GET per id, plus a PUT only when the flag differs.
            if (isStarred != starred) request("PUT", "$api/entries/$id/bookmark")
        }
    }

    companion object {
        private const val NAME = "Miniflux"
        /** Category title that stands for no folder. */
        const val DEFAULT_CATEGORY = "All"
        /** Page size for entry fetches. */
        const val PAGE = 100
        /** Entry ceiling per state sweep; beyond it the sweep is reported incomplete. */
        const val STATE_CAP = 5000
        /** Page size for the state sweep. */
        const val STATE_PAGE = 250
        /** Ceiling on entries collected by one incremental sweep. */
        const val HARD_CAP = 2000

        /** Builds an entry from one Miniflux entry object. */
        internal fun entryOf(m: Map<String, Any?>): RemoteEntry {
            // The image is the entry's first enclosure with an image/ MIME type.
            val image = m.list("enclosures").map { asObj(it) }
                .firstOrNull { it.text("mime_type").startsWith("image/") }
            return RemoteEntry(
                remoteId = m.text("id"),
                feedRemoteId = m.text("feed_id").ifEmpty { m.obj("feed").text("id") },
                url = m.text("url"),
                title = m.text("title"),
                author = m.text("author"),
                published = Dates.parse(m.text("published_at")),
                contentHtml = m.text("content"),
                summaryHtml = "",                   // Miniflux sends no separate summary
                imageUrl = image?.text("url").orEmpty(),
            )
        }
    }
}
