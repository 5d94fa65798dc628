/*
 * Keeps a NewsBlur account in step with the local reader through an `Http` transport, holding the
 * session cookie value in `session` so that a caller can store it and pass it back as
 * `savedSession`. `signIn` tries a saved session by fetching the flat feed list and keeps that
 * response, so the next `subscriptions` call costs no request. Every other request goes through
 * `call`, which logs in when no session exists and retries once after a fresh login on 401 or 403.
 * `newEntries` needs the feed ids that `subscriptions` records and fetches them itself when none
 * are known. Read and starred state is exchanged as story hashes.
 */
package com.dorlarex.feeds.core.sync

import com.dorlarex.feeds.core.feed.Dates

/**
 * NewsBlur, JSON as a web client speaks it: log in for a session cookie,
 * then read the river of news for new stories and mark story hashes
 * read, unread, starred or unstarred. The entry cursor is the newest
 * story timestamp seen; stories at or below it count as already imported.
 */
class NewsBlurClient(
    private val http: Http,
    private val user: String,
    private val password: String,
    savedSession: String = "",
    server: String = DEFAULT_SERVER,
) : SyncClient {
    override val kind = "newsblur"
    /**
     * Replaced only by `login`; a blank value makes `call` log in before its first request.
     */
    override var session: String = savedSession
        private set

    /** Feed list fetched while checking a saved session, reused once by [subscriptions]. */
    private var cachedFeeds: Map<String, Any?>? = null
    private val base = Web.base(server)
    /**
     * Filled by `subscriptions` and used as the feed filter of the river query in `newEntries`.
     */
    private var feedIds: List<String> = emptyList()

    override fun signIn() {
        if (session.isNotEmpty()) {
            val ping = http.send(HttpRequest("GET",
                "$base/reader/feeds?flat=true&update_counts=false", headers()))
            if (ping.status in 200..299) {
                val map = asObj(parseJson(ping.body, NAME))
                // A response without an `authenticated` field counts as a live session; only an
                // explicit false forces a new login.
                if (map["authenticated"] != false) {
                    cachedFeeds = map
                    return
                }
            } else if (ping.status != 401 && ping.status != 403) {
                Web.check(ping, NAME)
            }
        }
        login()
    }

    private fun login() {
        val resp = http.send(HttpRequest("POST", "$base/api/login",
            mapOf("Content-Type" to "application/x-www-form-urlencoded"),
            Web.form(listOf("username" to user, "password" to password))))
        if (resp.status == 401 || resp.status == 403)
            throw AuthException(resp.status, "NewsBlur did not accept the username and password")

        Web.check(resp, NAME)
        // Unlike the session check, the login reply must carry `authenticated` set to exactly
        // true.
        if (asObj(parseJson(resp.body, NAME))["authenticated"] != true)
            throw AuthException(resp.status, "NewsBlur did not accept the username and password")

        // Every Set-Cookie header is split on ';' and the first part named after `COOKIE` is used,
        // so "newsblur_sessionid=abc; Path=/" yields "abc". An empty value counts as no session.
        val cookie = resp.headers("Set-Cookie")
            .flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.startsWith("$COOKIE=") }
            ?.removePrefix("$COOKIE=")?.takeIf { it.isNotEmpty() }
            ?: throw AuthException(resp.status, "NewsBlur did not send a session")
        session = cookie
    }

    private fun headers(form: Boolean = false): Map<String, String> = buildMap {
        put("Cookie", "$COOKIE=$session")
        put("Accept", "application/json")
        if (form) put("Content-Type", "application/x-www-form-urlencoded")
    }

    /** One call, retried once through a fresh login on 401/403. */
    private fun call(method: String, url: String, form: List<Pair<String, String>>? = null): HttpResponse {
        if (session.isEmpty()) login()
        // The request is built again for the retry so that `headers()` picks up the cookie from
        // the new login.
        fun request() = HttpRequest(method, url, headers(form != null),
            form?.let { Web.form(it) })
        var resp = http.send(request())
        if (resp.status == 401 || resp.status == 403) {
            login()
            resp = http.send(request())
        }
        return Web.check(resp, NAME)
    }

    private fun json(url: String) = asObj(parseJson(call("GET", url).body, NAME))

    override fun subscriptions(): Subscriptions {
        val resp = cachedFeeds ?: json("$base/reader/feeds?flat=true&update_counts=false")
        // The cached list serves one call only, so later calls fetch a current list.
        cachedFeeds = null
        val memberOf = mutableMapOf<String, MutableList<String>>()
        val names = mutableSetOf<String>()
        val flat = resp.obj("flat_folders")
        // Folder names are trimmed. Feeds listed under a blank key, the top level, join no folder.
        if (flat.isNotEmpty()) {
            for ((key, ids) in flat) {
                val name = key.trim()
                if (name.isNotEmpty()) names.add(name)
                for (id in asList(ids)) {
                    if (name.isNotEmpty()) memberOf.getOrPut(asText(id)) { mutableListOf() }.add(name)
                }
            }
        } else {
            nested(resp.list("folders"), "", memberOf, names)
        }
        // Feeds without an id or a feed address are dropped and never become part of `feedIds`.
        val feeds = resp.obj("feeds").values.map { asObj(it) }.mapNotNull { f ->
            val id = f.text("id"); val url = f.text("feed_address")
            if (id.isEmpty() || url.isEmpty()) null
            else RemoteFeed(id, url, f.text("feed_title"), f.text("feed_link"),
                memberOf[id] ?: emptyList())
        }
        feedIds = feeds.map { it.remoteId }
        return Subscriptions(feeds, names.toList())
    }

    /** A folder is {name: ["feed id", {nested folder}, ...]}. The flat
     *  form is preferred; this only fills in when a server omits it. */
    private fun nested(items: List<Any?>, path: String,
                       memberOf: MutableMap<String, MutableList<String>>, names: MutableSet<String>) {
        for (item in items) {
            val folder = item as? Map<*, *>
            if (folder == null) {  // a feed id sitting directly in a folder
                if (path.isNotEmpty()) memberOf.getOrPut(asText(item)) { mutableListOf() }.add(path)
                continue
            }
            for ((key, children) in folder) {
                // Parent and child names are joined with " - ", so "Tech" holding "Rust" gives
                // "Tech - Rust". Empty parts are skipped, so a top-level folder keeps its bare
                // name.
                val full = listOf(path, key.toString().trim())
                    .filter { it.isNotEmpty() }.joinToString(" - ")
                if (full.isNotEmpty()) names.add(full)
                nested(asList(children), full, memberOf, names)
            }
        }
    }

    override fun newEntries(cursor: String, max: Int): EntryBatch {
        if (feedIds.isEmpty()) subscriptions()
        if (feedIds.isEmpty()) return EntryBatch(emptyList(), cursor)

        // A cursor that is not a number, such as an empty one on first sync, means no resume
        // point: the cap becomes `max` and every story fetched is kept.
        val since = cursor.toLongOrNull()
        val ceiling = if (since != null) HARD_CAP else max
        var newest = since ?: 0L
        // Each feed id is added to the query as its own `feeds` parameter.
        val query = feedIds.joinToString("") { "&feeds=${Web.enc(it)}" }
        val out = mutableListOf<RemoteEntry>()

        for (page in 1..MAX_PAGES) {
            if (out.size >= ceiling) break
            val resp = json("$base/reader/river_stories?order=newest&read_filter=all&page=$page$query")
            val stories = resp.list("stories").map { asObj(it) }
            if (stories.isEmpty()) break
            var reachedBackfill = false
            for (stub in stories) {
                val stamp = stub.text("story_timestamp").toLongOrNull()
                // Stories with a missing or unreadable timestamp are always kept. With cursor
                // 1000, a story stamped 1000 is skipped and marks the start of the imported range.
                if (since != null && stamp != null && stamp <= since) {
                    reachedBackfill = true
                    continue   // not newer than the cursor
                }
                out.add(entryOf(stub))
                if (stamp != null && stamp > newest) newest = stamp
            }
            // Pages come newest first, so once a page holds an already imported story, later pages
            // would hold only older ones.
            if (reachedBackfill) break   // reached the part already imported
        }
        // With cursor "1000" and stories stamped 1200, 1100 and 900, two entries come back with
        // cursor "1200". If no kept story had a timestamp, the old cursor is returned unchanged.
        return EntryBatch(out.take(ceiling),
            if (newest > 0) newest.toString() else cursor)
    }

    override fun states(): RemoteStates {
        val unread = mutableSetOf<String>()
        val hashes = json("$base/reader/unread_story_hashes").obj("unread_feed_story_hashes")
        for ((_, list) in hashes) {
            for (item in asList(list)) {
                // An entry is either a bare hash or a list whose first element is the hash. Blank
                // hashes are dropped.
                val hash = asText(if (item is List<*>) item.firstOrNull() else item)
                if (hash.isNotEmpty()) unread.add(hash)
            }
        }
        val starred = json("$base/reader/starred_story_hashes")
            .list("starred_story_hashes")
            .map { asText(if (it is List<*>) it.firstOrNull() else it) }
            .filter { it.isNotEmpty() }.toSet()
        return RemoteStates(unread, starred)
    }

    override fun entries(ids: List<String>, starred: Boolean): List<RemoteEntry> {
        val out = mutableListOf<RemoteEntry>()
        // Hashes are sent 100 per request as repeated `h` parameters; starred ones are read from
        // the starred endpoint.
        for (group in ids.chunked(100)) {
            val endpoint = if (starred) "starred_stories" else "river_stories"
            val query = group.joinToString("&") { "h=${Web.enc(it)}" }
            out.addAll(json("$base/reader/$endpoint?$query")
                .list("stories").map { entryOf(asObj(it)) })
        }
        return out
    }

    override fun setRead(ids: List<String>, read: Boolean) {
        if (read) {
            // Marked read in groups of 100 hashes per call.
            for (group in ids.chunked(100))
                call("POST", "$base/reader/mark_story_hashes_as_read",
                    group.map { "story_hash" to it })
        } else {
            // Unread marking takes one hash per request, so this sends one call for each id.
            for (hash in ids)
                call("POST", "$base/reader/mark_story_hash_as_unread", listOf("story_hash" to hash))
        }
    }

    override fun setStarred(ids: List<String>, starred: Boolean) {
        val op = if (starred) "mark_story_hash_as_starred" else "mark_story_hash_as_unstarred"
        // One request for each hash, whichever direction is chosen.
        for (hash in ids) call("POST", "$base/reader/$op", listOf("story_hash" to hash))
    }

    companion object {
        const val DEFAULT_SERVER = "https://www.newsblur.com"
        /** Entry cap for a pass that resumes from a timestamp cursor. */
        const val HARD_CAP = 5000
        /** Most river pages fetched in one pass. */
        const val MAX_PAGES = 40
        const val COOKIE = "newsblur_sessionid"
        private const val NAME = "NewsBlur"

        internal fun entryOf(s: Map<String, Any?>): RemoteEntry {
            // The timestamp is in seconds and is multiplied by 1000, so 1500 becomes 1500000.
            // Without it, `story_date` is parsed by `Dates.parse` instead. The summary is always
            // left empty, and only the first image URL is kept.
            val stamp = s.text("story_timestamp").toLongOrNull()
            return RemoteEntry(
                remoteId = s.text("story_hash"),
                feedRemoteId = s.text("story_feed_id"),
                url = s.text("story_permalink"),
                title = s.text("story_title"),
                author = s.text("story_authors"),
                // story_timestamp is in seconds
                published = stamp?.let { it * 1000 } ?: Dates.parse(s.text("story_date")),
                contentHtml = s.text("story_content"),
                summaryHtml = "",
                imageUrl = asText(s.list("image_urls").firstOrNull()),
            )
        }
    }
}
