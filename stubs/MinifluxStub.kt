// Stands in for a Miniflux server's API v1: API token or Basic auth, categories, feeds, paged entries, status and bookmarks.
package stubs

import org.json.JSONObject

class MinifluxStub(user: String, password: String, val token: String) : SyncStub(user, password) {
    /** The categories: "All" for feeds without a folder, then each folder name. */
    private fun categories() = (listOf("All") + subs.flatMap { it.folders }).distinct()

    private fun category(s: Sub) = (s.folders.firstOrNull() ?: "All").let { mapOf("id" to categories().indexOf(it) + 1, "title" to it) }

    override fun serve(c: Call) {
        val key = c.header("X-Auth-Token")
        // Both `/v1/entries` handlers treat any status other than "unread" as read, so "removed"
        // counts as read, while Miniflux keeps removed as its own status.
        if (if (key.isNotEmpty()) key != token else !basic(c.header("Authorization"))) return c.reply(401, mapOf("error_message" to "Access Unauthorized"))
        val p = c.path.removePrefix("/v1").split('/').drop(1)
        val e = item(p.getOrNull(1)?.toLongOrNull())
        when {
            c.method == "GET" && p == listOf("me") -> c.reply(200, mapOf("id" to 1, "username" to user))
            c.method == "GET" && p == listOf("categories") -> c.reply(200, categories().mapIndexed { i, t -> mapOf("id" to i + 1, "title" to t) })
            c.method == "GET" && p == listOf("feeds") -> c.reply(200, subs.map {
                mapOf("id" to it.id, "feed_url" to it.url, "site_url" to it.site, "title" to it.title, "category" to category(it))
            })
            c.method == "GET" && p == listOf("entries") -> entries(c)
            c.method == "PUT" && p == listOf("entries") -> {
                val body = JSONObject(c.body)
                val ids = body.getJSONArray("entry_ids").let { a -> (0 until a.length()).map { a.getLong(it) } }
                ids.forEach { if (body.getString("status") == "unread") unread.add(it) else unread.remove(it) }
                c.reply(204)
            }
            e == null -> c.reply(404, mapOf("error_message" to "Not Found"))
            c.method == "GET" && p.size == 2 -> c.reply(200, json(e))
            c.method == "PUT" && p.getOrNull(2) == "bookmark" -> { if (!starred.remove(e.id)) starred.add(e.id); c.reply(204) }
            else -> c.reply(404, mapOf("error_message" to "Not Found"))
        }
    }

    /** Filtered by status and starred, ordered by id, then after_entry_id, offset and limit; total counts before paging. */
    private fun entries(c: Call) {
        var list = items.filter { e ->
            (c.q("status") == null || (c.q("status") == "unread") == (e.id in unread)) &&
                (c.q("starred") == null || (c.q("starred") == "true") == (e.id in starred))
        }
        // The order parameter is ignored, so entries stay in id order and "desc" only reverses
        // them, while Miniflux sorts by the field that order names.
        if (c.q("direction") == "desc") list = list.reversed()
        c.q("after_entry_id")?.toLong()?.let { a -> list = list.filter { it.id > a } }
        val page = list.drop(c.q("offset")?.toInt() ?: 0).take(c.q("limit")?.toInt() ?: 100)
        c.reply(200, mapOf("total" to list.size, "entries" to page.map(::json)))
    }

    /**
     * Each enclosure is given the fixed type "image/jpeg", while Miniflux reports each enclosure's
     * own MIME type.
     */
    private fun json(e: Item) = mapOf("id" to e.id, "feed_id" to e.sub.id, "title" to e.title, "url" to e.url,
        "author" to e.author, "content" to e.content, "published_at" to iso(e.time),
        "status" to if (e.id in unread) "unread" else "read", "starred" to (e.id in starred),
        "enclosures" to if (e.image.isEmpty()) null else listOf(mapOf("url" to e.image, "mime_type" to "image/jpeg")),
        "feed" to mapOf("id" to e.sub.id, "title" to e.sub.title, "category" to category(e.sub)))
}
