// Stands in for Feedbin's API v2 (api.feedbin.com): Basic auth, taggings, subscriptions, paged entries, unread and starred ids.
package stubs

import org.json.JSONObject

class FeedbinStub(user: String, password: String) : SyncStub(user, password) {
    override fun serve(c: Call) {
        if (!basic(c.header("Authorization"))) return c.reply(401, "", "text/plain")
        val ids = { key: String -> JSONObject(c.body).getJSONArray(key).let { a -> (0 until a.length()).map { a.getLong(it) } } }
        when (c.method + " " + c.path.removePrefix("/v2")) {
            "GET /authentication.json" -> c.reply(200)
            "GET /taggings.json" -> c.reply(200, subs.flatMap { s -> s.folders.map { mapOf("feed_id" to s.id, "name" to it) } }
                .mapIndexed { i, t -> t + ("id" to i + 1) })
            "GET /subscriptions.json" -> c.reply(200, subs.map {
                mapOf("id" to it.id, "feed_id" to it.id, "title" to it.title, "feed_url" to it.url, "site_url" to it.site)
            })
            "GET /entries.json" -> entries(c)
            "GET /unread_entries.json" -> c.reply(200, unread.sorted())
            "GET /starred_entries.json" -> c.reply(200, starred.sorted())
            "POST /unread_entries.json" -> c.reply(200, ids("unread_entries").filter { item(it) != null && unread.add(it) })
            "POST /unread_entries/delete.json" -> c.reply(200, ids("unread_entries").filter { unread.remove(it) })
            "POST /starred_entries.json" -> c.reply(200, ids("starred_entries").filter { item(it) != null && starred.add(it) })
            "POST /starred_entries/delete.json" -> c.reply(200, ids("starred_entries").filter { starred.remove(it) })
            else -> c.reply(404, "", "text/plain")
        }
    }

    /** By `ids`, or newest first after `since`, `per_page` a page, with a Link header to the next page. */
    private fun entries(c: Call) {
        // Takes any number of ids, where Feedbin limits this parameter to 100 ids a request.
        val wanted = c.q("ids")?.split(',')?.map { it.toLong() }
        if (wanted != null) return c.reply(200, wanted.mapNotNull { item(it) }.map(::json))
        val since = c.q("since")?.let { java.time.Instant.parse(it).toEpochMilli() } ?: Long.MIN_VALUE
        val all = items.filter { it.time > since }.sortedByDescending { it.time }
        val per = c.q("per_page")?.toInt() ?: 100
        val page = c.q("page")?.toInt() ?: 1
        val headers = if (page * per >= all.size) emptyMap() else {
            val rest = c.query.filterKeys { it != "page" }.map { (k, v) -> "$k=${Call.enc(v[0])}&" }.joinToString("")
            val url = { p: Int -> "<https://${Stubs.FEEDBIN}/v2/entries.json?${rest}page=$p>" }
            mapOf("Link" to "${url(page + 1)}; rel=\"next\", ${url((all.size + per - 1) / per)}; rel=\"last\"")
        }
        c.reply(200, all.drop((page - 1) * per).take(per).map(::json), headers = headers)
    }

    private fun json(e: Item) = mapOf("id" to e.id, "feed_id" to e.sub.id, "title" to e.title, "url" to e.url,
        "author" to e.author, "content" to e.content, "summary" to e.summary, "published" to iso(e.time),
        "created_at" to iso(e.time), "images" to if (e.image.isEmpty()) null
        else mapOf("original_url" to e.image, "size_1" to mapOf("cdn_url" to e.image)))
}
