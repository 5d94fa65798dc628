// Stands in for Instapaper's simple API (www.instapaper.com/api/add): Basic auth, saved bookmarks.
package stubs

class InstapaperStub(val user: String, val password: String = "") : Stub() {
    /** Saved links as (url, title). */
    val saved = ArrayList<Pair<String, String>>()

    override fun serve(c: Call) {
        val auth = "Basic " + java.util.Base64.getEncoder().encodeToString("$user:$password".toByteArray())
        when {
            // Only POST is served in this stub, while Instapaper's simple API also accepts GET and
            // credentials sent as form parameters.
            c.method != "POST" || c.path != "/api/add" -> c.reply(404, "", "text/plain")
            c.header("Authorization") != auth -> c.reply(403, "", "text/plain")
            c.form["url"].isNullOrEmpty() -> c.reply(400, "", "text/plain")
            else -> {
                saved.add(c.form.getValue("url")[0] to c.form["title"]?.firstOrNull().orEmpty())
                c.reply(201, listOf(mapOf("type" to "bookmark", "bookmark_id" to saved.size, "url" to saved.last().first)))
            }
        }
    }
}
