// Stands in for a Google Reader API server: ClientLogin, write tokens, subscriptions and labels, streams, item ids and contents, edit-tag.
package stubs

class ReaderStub(user: String, password: String) : SyncStub(user, password) {
    val sessions = HashSet<String>()
    val tokens = HashSet<String>()

    /** Ends every session, as when the server lets them expire. */
    @Synchronized fun expire() = sessions.clear()
    /** Makes every write token stale, as a server does from time to time. */
    @Synchronized fun staleTokens() = tokens.clear()

    private fun longId(e: Item) = PREFIX + "%016x".format(e.id)
    private fun idOf(i: String) = if (i.startsWith(PREFIX)) i.removePrefix(PREFIX).toLong(16) else i.toLongOrNull()
    private fun new() = java.util.UUID.randomUUID().toString().replace("-", "")

    override fun serve(c: Call) {
        if (c.path == "/accounts/ClientLogin") {
            if (c.form["Email"]?.firstOrNull() != user || c.form["Passwd"]?.firstOrNull() != password)
                return c.reply(401, "Error=BadAuthentication\n", "text/plain")
            val auth = new().also { sessions.add(it) }
            return c.reply(200, "SID=$auth\nLSID=$auth\nAuth=$auth\n", "text/plain")
        }
        if (c.header("Authorization").removePrefix("GoogleLogin auth=") !in sessions) return c.reply(401, "Unauthorized!", "text/plain")
        if (c.method == "POST" && c.form["T"]?.firstOrNull() !in tokens)
            return c.reply(401, "Unauthorized!", "text/plain", mapOf("X-Reader-Google-Bad-Token" to "true"))
        val path = c.path.removePrefix("/reader/api/0/")
        val chosen = (c.query["i"] ?: c.form["i"]).orEmpty().mapNotNull { item(idOf(it)) }
        when {
            path == "user-info" -> c.reply(200, mapOf("userId" to "1", "userName" to user))
            path == "token" -> c.reply(200, new().also { tokens.add(it) } + "\n", "text/plain")
            path == "subscription/list" -> c.reply(200, mapOf("subscriptions" to subs.map { s ->
                mapOf("id" to "feed/${s.id}", "title" to s.title, "url" to s.url, "htmlUrl" to s.site,
                    "categories" to s.folders.map { mapOf("id" to "user/-/label/$it", "label" to it) })
            }))
            path == "tag/list" -> c.reply(200, mapOf("tags" to listOf(mapOf("id" to STARRED)) +
                subs.flatMap { it.folders }.distinct().map { mapOf("id" to "user/-/label/$it", "type" to "folder") }))
            // Always newest first: the r=o parameter, with which a Google Reader API server gives
            // oldest first, is ignored here.
            path.startsWith("stream/contents/") -> page(c, stream(path.removePrefix("stream/contents/"), c)) { items(it) }
            path == "stream/items/ids" -> page(c, stream(c.q("s").orEmpty(), c)) { list ->
                mapOf("itemRefs" to list.map { mapOf("id" to "${it.id}", "timestampUsec" to "${it.time * 1000}") })
            }
            path == "stream/items/contents" -> c.reply(200, items(chosen))
            path == "edit-tag" -> {
                for (e in chosen) {
                    c.form["a"].orEmpty().forEach { if (it == READ) unread.remove(e.id) else if (it == STARRED) starred.add(e.id) }
                    c.form["r"].orEmpty().forEach { if (it == READ) unread.add(e.id) else if (it == STARRED) starred.remove(e.id) }
                }
                c.reply(200, "OK", "text/plain")
            }
            else -> c.reply(404, "", "text/plain")
        }
    }

    /** The items of a stream, newest first, less those tagged `xt`, from `ot` seconds on. */
    private fun stream(s: String, c: Call): List<Item> = items.filter { e ->
        (s == READING || s == STARRED && e.id in starred || s == "feed/${e.sub.id}") &&
            (c.q("xt") != READ || e.id in unread) && (c.q("ot")?.toLong()?.let { e.time / 1000 >= it } ?: true)
    }.sortedByDescending { it.time }

    /** `n` items from the offset held in the continuation `c`, and the next continuation while more remain. */
    private fun page(c: Call, all: List<Item>, body: (List<Item>) -> Map<String, Any?>) {
        val from = c.q("c")?.toInt() ?: 0
        val n = c.q("n")?.toInt() ?: 20
        val more = if (from + n < all.size) mapOf("continuation" to "${from + n}") else emptyMap()
        c.reply(200, body(all.drop(from).take(n)) + more)
    }

    private fun items(list: List<Item>) = mapOf("items" to list.map { e ->
        mapOf("id" to longId(e), "crawlTimeMsec" to "${e.time}", "timestampUsec" to "${e.time * 1000}",
            "published" to e.time / 1000, "title" to e.title, "author" to e.author,
            "canonical" to listOf(mapOf("href" to e.url)), "alternate" to listOf(mapOf("href" to e.url, "type" to "text/html")),
            "summary" to mapOf("content" to e.summary), "content" to mapOf("content" to e.content),
            "enclosure" to listOfNotNull(e.image.ifEmpty { null }?.let { mapOf("href" to it, "type" to "image/jpeg") }),
            "origin" to mapOf("streamId" to "feed/${e.sub.id}", "title" to e.sub.title, "htmlUrl" to e.sub.site),
            "categories" to listOfNotNull(READING, READ.takeIf { e.id !in unread }, STARRED.takeIf { e.id in starred }))
    })

    companion object {
        const val PREFIX = "tag:google.com,2005:reader/item/"
        const val READING = "user/-/state/com.google/reading-list"
        const val READ = "user/-/state/com.google/read"
        const val STARRED = "user/-/state/com.google/starred"
    }
}
