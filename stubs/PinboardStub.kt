// Stands in for Pinboard's API v1 posts/add (api.pinboard.in): auth_token in the query, bookmarks with toread.
package stubs

class PinboardStub(val user: String, val token: String) : Stub() {
    /** Saved bookmarks as (url, description, toread). */
    val saved = ArrayList<Triple<String, String, Boolean>>()

    override fun serve(c: Call) {
        when {
            c.path != "/v1/posts/add" -> c.reply(404, "", "text/plain")
            c.q("auth_token") != "$user:$token" -> c.reply(401, "401 Forbidden", "text/plain")
            // Replies in JSON whatever format is asked for, where Pinboard's v1 API answers in XML
            // unless format=json is given.
            c.q("url").isNullOrEmpty() -> c.reply(200, mapOf("result_code" to "missing url"))
            c.q("description").isNullOrEmpty() -> c.reply(200, mapOf("result_code" to "missing description"))
            else -> {
                saved.removeAll { it.first == c.q("url") }
                saved.add(Triple(c.q("url")!!, c.q("description")!!, c.q("toread") == "yes"))
                c.reply(200, mapOf("result_code" to "done"))
            }
        }
    }
}
