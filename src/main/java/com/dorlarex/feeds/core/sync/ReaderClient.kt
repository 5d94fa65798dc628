/*
 * Syncs with a server that speaks the Google Reader API. It signs in through ClientLogin and sends
 * the returned Auth value as a GoogleLogin header, then reads subscriptions, pages through new
 * stories and read or starred id lists, fetches stories by id, and edits the read and starred
 * tags. After sign-in, requests pass through call, which logs in when there is no session and
 * retries once on 401 or 403. Writes also carry a per-session token that token() fetches lazily.
 * The shared state is session and writeToken, and every login clears the write token so the next
 * write fetches a new one.
 */
package com.dorlarex.feeds.core.sync

/**
 * A client for servers that speak the Google Reader API.
 */
class ReaderClient(
    private val http: Http,
    server: String,
    private val user: String,
    private val password: String,
    savedSession: String = "",
) : SyncClient {

    override val kind = "greader"

    /**
     * Holds the Auth value. It starts from the saved one so an earlier sign-in can be reused, and
     * only login replaces it.
     */
    override var session = savedSession
        private set

    private val base = Web.base(server)

    /** The API root under the server's base. */
    private val api = "$base/reader/api/0"

    /** Write requests are signed with a token fetched for the session. */
    private var writeToken = ""

    /**
     * A saved session is first probed with user-info. A 2xx keeps it, 401 or 403 falls through to
     * a fresh login, and any other status goes to Web.check; if that returns, login still runs.
     */
    override fun signIn() {
        if (session.isNotEmpty()) {
            val check = http.send(HttpRequest("GET", "$api/user-info?output=json", authHeaders()))
            if (check.status in 200..299) return
            if (check.status != 401 && check.status != 403) Web.check(check, NAME)
        }
        login()
    }

    private fun login() {
        val form = Web.form(
            listOf(
                "Email" to user,
                "Passwd" to password,
                "client" to "Feeds",
                "accountType" to "HOSTED_OR_GOOGLE",
                "service" to "reader",
            ),
        )
        val response = http.send(
            HttpRequest(
                "POST", "$base/accounts/ClientLogin",
                mapOf("Content-Type" to "application/x-www-form-urlencoded"), form,
            ),
        )
        // Rejected credentials become an AuthException here, before Web.check sees the response.
        if (response.status == 401 || response.status == 403) {
            throw AuthException(response.status, "The server did not accept the user and password")
        }
        Web.check(response, NAME)
        // The body holds key=value lines, and the value after "Auth=" becomes the session, e.g.
        // "SID=x\nAuth=abc" gives "abc".
        val auth = response.body.lineSequence()
            .map { it.trim() }
            .firstOrNull { it.startsWith("Auth=") }
            ?.removePrefix("Auth=")
        if (auth.isNullOrEmpty()) {
            throw AuthException(response.status, "The server did not send a sign-in");
        }
        session = auth
        // The write token belongs to the old session, so it is dropped.
        writeToken = ""
    }

    private fun authHeaders(): Map<String, String> =
        mapOf("Authorization" to "GoogleLogin auth=$session")

    /**
     * Writes are guarded by a per-session token sent in the form. A 401 with a
     * marker header means only the token went stale, so it is fetched again;
     * any other 401 or 403 signs in again.
     */
    private fun call(method: String, url: String, form: List<Pair<String, String>>? = null): HttpResponse {
        if (session.isEmpty()) login()
        var response = send(method, url, form)
        // The bad-token retry applies only to writes (form != null), since reads send no token.
        // Clearing writeToken makes send fetch a fresh one. The second response goes to Web.check
        // whatever its status.
        if (response.status == 401 &&
            response.header("X-Reader-Google-Bad-Token")?.equals("true", ignoreCase = true) == true &&
            form != null
        ) {
            writeToken = ""
            response = send(method, url, form)
        } else if (response.status == 401 || response.status == 403) {
            login()
            response = send(method, url, form)
        }
        return Web.check(response, NAME)
    }

    private fun send(method: String, url: String, form: List<Pair<String, String>>?): HttpResponse {
        // Copied into a mutable map so Content-Type can be added for form bodies.
        val headers = LinkedHashMap(authHeaders())
        val body = if (form != null) {
            headers["Content-Type"] = "application/x-www-form-urlencoded"
            // The token field T is appended after the caller's fields, and token() may issue its
            // own GET first.
            Web.form(form + ("T" to token()))
        } else {
            null
        }
        return http.send(HttpRequest(method, url, headers, body))
    }

    private fun token(): String {
        if (writeToken.isEmpty()) {
            // This goes straight to http rather than through call, so a 401 here is not retried.
            val response = http.send(HttpRequest("GET", "$api/token", authHeaders()))
            writeToken = Web.check(response, NAME).body.trim()
        }
        return writeToken
    }

    private fun json(url: String): Any? = parseJson(call("GET", url).body, NAME)

    /**
     * Feeds without an id are dropped. Labels gather in first-seen order from each feed's
     * categories, then from the tag list.
     */
    override fun subscriptions(): Subscriptions {
        val labels = LinkedHashSet<String>()
        val feeds = list(asObj(json("$api/subscription/list?output=json")), "subscriptions")
            .map(::asObj)
            .mapNotNull { feed ->
                val stream = text(feed, "id")
                if (stream.isEmpty()) return@mapNotNull null
                val mine = list(feed, "categories")
                    .map(::asObj)
                    .mapNotNull { labelOf(text(it, "id"), text(it, "label")) }
                labels.addAll(mine)
                RemoteFeed(
                    remoteId = stream,
                    url = text(feed, "url").ifEmpty { stream.removePrefix("feed/") },
                    title = text(feed, "title"),
                    siteUrl = text(feed, "htmlUrl"),
                    folders = mine,
                )
            }
        // The tag list only adds empty folders; a failure there other than sign-in is skipped.
        try {
            list(asObj(json("$api/tag/list?output=json")), "tags").map(::asObj).forEach { tag ->
                val type = text(tag, "type")
                // Only tags with no type or type "folder" are taken, named from the id suffix.
                if (type.isEmpty() || type == "folder") labelOf(text(tag, "id"), "")?.let(labels::add)
            }
        } catch (e: AuthException) {
            // Sign-in failures still propagate; other sync failures of the tag list leave the feed
            // list usable.
            throw e
        } catch (e: SyncException) {
        }
        return Subscriptions(feeds, labels.toList())
    }

    /** The label a tag names, or null for streams that are not labels. */
    private fun labelOf(id: String, label: String): String? {
        // For example, "user/-/label/News" with an empty label gives "News", a state stream gives
        // null, and a blank or "uncategorized" name in any case gives null.
        val at = id.indexOf("/label/")
        if (at < 0) return null
        return label.ifEmpty { id.substring(at + "/label/".length) }
            .trim()
            .takeIf { it.isNotEmpty() && !it.equals(DEFAULT_LABEL, ignoreCase = true) }
    }

    override fun newEntries(cursor: String, max: Int): EntryBatch {
        // The cursor is a decimal count of seconds; an empty or non-numeric cursor counts as first
        // contact.
        val since = cursor.toLongOrNull()

        // With a saved mark the catch-up is bounded by the hard cap; on first
        // contact only what the caller asked for is fetched.
        val ceiling = if (since != null) HARD_CAP else max

        val out = ArrayList<RemoteEntry>()
        var newest = since ?: 0L
        var page = ""
        do {
            // n is PAGE clamped to the room left, e.g. ceiling 250 with 200 stories held asks for
            // 50.
            var url = "$api/stream/contents/user/-/state/com.google/reading-list?output=json" +
                "&n=${minOf(PAGE, ceiling - out.size)}"
            if (since != null) url += "&ot=$since"
            if (page.isNotEmpty()) url += "&c=${Web.enc(page)}"

            val body = asObj(json(url))
            val items = list(body, "items")
            items.map(::asObj).forEach { raw ->
                out.add(entryOf(raw))
                // Tracks the largest item time so the next cursor starts after it.
                crawlSeconds(raw)?.let { if (it > newest) newest = it }
            }
            // Paging stops on a missing continuation, an empty page, or reaching the ceiling.
            page = text(body, "continuation")
        } while (page.isNotEmpty() && items.isNotEmpty() && out.size < ceiling)

        // The next mark is the newest item time seen, or the old cursor if none.
        return EntryBatch(out, if (newest > 0) newest.toString() else cursor)
    }

    override fun states(): RemoteStates {
        // Unread means the reading list excluding items tagged read.
        val (unread, unreadOk) = ids("s=$READING_LIST&xt=$READ")
        val (starred, starredOk) = ids("s=$STARRED")
        return RemoteStates(unread, starred, unreadComplete = unreadOk, starredComplete = starredOk)
    }

    /** The marked story ids, paged until the server stops or the cap is hit, and whether the list is complete. */
    private fun ids(filter: String): Pair<Set<String>, Boolean> {
        // The set removes duplicate ids across pages, and ids that shorten to empty are skipped.
        val out = LinkedHashSet<String>()
        var page = ""
        do {
            var url = "$api/stream/items/ids?output=json&n=$IDS_PAGE&$filter"
            if (page.isNotEmpty()) url += "&c=${Web.enc(page)}"

            val body = asObj(json(url))
            val refs = list(body, "itemRefs")
            refs.map(::asObj)
                .mapNotNull { ReaderIds.toShort(text(it, "id")).takeIf(String::isNotEmpty) }
                .forEach(out::add)
            page = text(body, "continuation")
        } while (page.isNotEmpty() && refs.isNotEmpty() && out.size < IDS_CAP)
        // Complete only when no continuation is left. Stopping at IDS_CAP or on an empty page with
        // a continuation reports false.
        return out to page.isEmpty()
    }

    /**
     * Ids are posted in long form, BATCH per request, e.g. 250 ids make requests of 100, 100 and
     * 50.
     */
    override fun entries(ids: List<String>, starred: Boolean): List<RemoteEntry> =
        ids.chunked(BATCH).flatMap { chunk ->
            val url = "$api/stream/items/contents?output=json"
            val body = call("POST", url, chunk.map { "i" to ReaderIds.toLong(it) }).body
            list(asObj(parseJson(body, NAME)), "items").map(::asObj).map(::entryOf)
        }

    override fun setRead(ids: List<String>, read: Boolean) =
        edit(ids, READ, read)

    override fun setStarred(ids: List<String>, starred: Boolean) =
        edit(ids, STARRED, starred)

    /**
     * Each chunk is its own edit-tag request, sending "a" to add the tag or "r" to remove it.
     */
    private fun edit(ids: List<String>, tag: String, add: Boolean) {
        ids.chunked(BATCH).forEach { chunk ->
            val url = "$api/edit-tag"
            // For example, two ids marked read send i, i, then a=user/-/state/com.google/read, and
            // send adds T.
            val form = chunk.map { "i" to ReaderIds.toLong(it) } + (if (add) "a" to tag else "r" to tag)
            call("POST", url, form)
        }
    }

    companion object {
        /**
         * Names the server in messages from Web.check and parseJson.
         */
        private const val NAME = "The server"

        /** The label Google Reader names an item dropped from every folder. */
        const val DEFAULT_LABEL = "Uncategorized"

        /**
         * Stories per stream request; IDS_PAGE is ids per id request.
         */
        const val PAGE = 100
        const val IDS_PAGE = 10_000

        /** The most stories fetched when catching up from a saved mark. */
        const val HARD_CAP = 5_000

        /** The most ids gathered for one state. */
        const val IDS_CAP = 50_000

        const val BATCH = 100
        const val READING_LIST = "user/-/state/com.google/reading-list"
        const val READ = "user/-/state/com.google/read"
        const val STARRED = "user/-/state/com.google/starred"

        /** The best available time for an item, in seconds: crawl time, then timestamp, then publication. */
        internal fun crawlSeconds(raw: Map<String, Any?>): Long? =
            text(raw, "crawlTimeMsec").toLongOrNull()?.let { it / 1000 }
                ?: text(raw, "timestampUsec").toLongOrNull()?.let { it / 1_000_000 }
                ?: asLong(raw["published"])

        internal fun entryOf(raw: Map<String, Any?>): RemoteEntry {
            // The canonical link is preferred, then the first alternate, else empty.
            val link = list(raw, "canonical").firstOrNull().let(::asObj).let { text(it, "href") }
                .ifEmpty { list(raw, "alternate").firstOrNull().let(::asObj).let { text(it, "href") } }

            val html = text(obj(raw, "content"), "content")
            val summary = text(obj(raw, "summary"), "content")

            // The first enclosure with an image/ type wins, else the visual url.
            val image = list(raw, "enclosure").map(::asObj)
                .firstOrNull { text(it, "type").startsWith("image/") }
                ?.let { text(it, "href") }
                ?: text(obj(raw, "visual"), "url")

            // published is turned from seconds into milliseconds. The content falls back to the
            // summary, which is kept separately only when real content exists.
            return RemoteEntry(
                remoteId = ReaderIds.toShort(text(raw, "id")),
                feedRemoteId = text(obj(raw, "origin"), "streamId"),
                url = link,
                title = text(raw, "title"),
                author = text(raw, "author"),
                published = asLong(raw["published"])?.let { it * 1000 },
                contentHtml = html.ifEmpty { summary },
                summaryHtml = if (html.isNotEmpty()) summary else "",
                imageUrl = image,
            )
        }
    }
}
