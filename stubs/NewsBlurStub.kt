// Stands in for NewsBlur (www.newsblur.com): login with a session cookie, feeds and folders, river stories, story hashes and their marks.
package stubs

class NewsBlurStub(user: String, password: String) : SyncStub(user, password) {
    val sessions = HashSet<String>()
    /** Stories on one river page. */
    var pageSize = 6

    /** Ends every session, as when the server lets them expire. */
    @Synchronized fun expire() = sessions.clear()

    /**
     * The hash is the feed id, a colon and the item id in at least six hex digits, so item 255 in
     * feed 3 gives "3:0000ff"; NewsBlur takes its six characters from a hash of the story's guid.
     */
    fun hash(e: Item) = "${e.sub.id}:%06x".format(e.id)

    override fun serve(c: Call) {
        if (c.path == "/api/login") {
            if (c.form["username"]?.firstOrNull() != user || c.form["password"]?.firstOrNull() != password)
                return c.reply(401, mapOf("authenticated" to false, "code" to -1, "errors" to mapOf("__all__" to listOf("Wrong password"))))
            val id = java.util.UUID.randomUUID().toString().replace("-", "").also { sessions.add(it) }
            return c.reply(200, mapOf("authenticated" to true, "code" to 1),
                headers = mapOf("Set-Cookie" to "newsblur_sessionid=$id; Path=/; HttpOnly"))
        }
        val cookie = c.header("Cookie").split(';').map { it.trim() }.firstOrNull { it.startsWith("newsblur_sessionid=") }
        if (cookie?.substringAfter('=') !in sessions) return c.reply(403, mapOf("authenticated" to false))
        val hashes = (c.query["h"] ?: c.form["story_hash"]).orEmpty().mapNotNull { h -> items.firstOrNull { hash(it) == h } }
        // The feed list always carries flat_folders and never the nested folders that NewsBlur
        // returns unless flat=true is asked for.
        when (c.method + " " + c.path) {
            "GET /reader/feeds" -> c.reply(200, mapOf("authenticated" to true,
                "feeds" to subs.associate { "${it.id}" to mapOf("id" to it.id, "feed_title" to it.title, "feed_address" to it.url, "feed_link" to it.site) },
                "flat_folders" to subs.flatMap { s -> s.folders.ifEmpty { listOf(" ") }.map { it to s.id } }
                    .groupBy({ it.first }, { it.second })))
            "GET /reader/river_stories" -> if (c.query["h"] != null) stories(c, hashes) else {
                val feeds = c.query["feeds"].orEmpty().map { it.toLong() }
                val all = items.filter { it.sub.id in feeds && (c.q("read_filter") != "unread" || it.id in unread) }
                    .sortedBy { it.time }.let { if (c.q("order") == "oldest") it else it.reversed() }
                val page = c.q("page")?.toInt() ?: 1
                stories(c, all.drop((page - 1) * pageSize).take(pageSize))
            }
            "GET /reader/starred_stories" -> stories(c, hashes.filter { it.id in starred })
            "GET /reader/unread_story_hashes" -> c.reply(200, mapOf("unread_feed_story_hashes" to
                items.filter { it.id in unread }.groupBy({ "${it.sub.id}" }, { hash(it) })))
            "GET /reader/starred_story_hashes" -> c.reply(200, mapOf("starred_story_hashes" to items.filter { it.id in starred }.map(::hash)))
            "POST /reader/mark_story_hashes_as_read" -> mark(c, hashes) { unread.remove(it) }
            "POST /reader/mark_story_hash_as_unread" -> mark(c, hashes) { unread.add(it) }
            "POST /reader/mark_story_hash_as_starred" -> mark(c, hashes) { starred.add(it) }
            "POST /reader/mark_story_hash_as_unstarred" -> mark(c, hashes) { starred.remove(it) }
            else -> c.reply(404, mapOf("code" to -1))
        }
    }

    private fun mark(c: Call, items: List<Item>, change: (Long) -> Unit) {
        items.forEach { change(it.id) }
        c.reply(200, mapOf("code" to 1, "story_hashes" to items.map(::hash)))
    }

    private fun stories(c: Call, list: List<Item>) = c.reply(200, mapOf("stories" to list.map { e ->
        mapOf("story_hash" to hash(e), "story_feed_id" to e.sub.id, "story_permalink" to e.url, "story_title" to e.title,
            "story_authors" to e.author, "story_content" to e.content, "story_timestamp" to "${e.time / 1000}",
            "story_date" to iso(e.time).replace('T', ' ').take(19), "image_urls" to listOfNotNull(e.image.ifEmpty { null }),
            "read_status" to if (e.id in unread) 0 else 1, "starred" to (e.id in starred))
    }))
}
