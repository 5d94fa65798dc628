// Stands in for Readwise Reader's save API (readwise.io/api/v3/save/): token auth, saved documents.
package stubs

import org.json.JSONObject

class ReadwiseStub(val token: String) : Stub() {
    /** Saved links as (url, title). */
    val saved = ArrayList<Pair<String, String>>()

    override fun serve(c: Call) {
        when {
            c.method != "POST" || c.path != "/api/v3/save/" -> c.reply(404, mapOf("detail" to "Not found."))
            c.header("Authorization") != "Token $token" -> c.reply(401, mapOf("detail" to "Invalid token."))
            else -> {
                val doc = JSONObject(c.body)
                val url = doc.optString("url").ifEmpty { return c.reply(400, mapOf("url" to listOf("This field is required."))) }
                val known = saved.indexOfFirst { it.first == url }
                if (known < 0) saved.add(url to doc.optString("title"))
                // The id is the 1-based position of the save, as a string, unlike the document ids
                // Readwise Reader assigns.
                c.reply(if (known < 0) 201 else 200, mapOf("id" to "${if (known < 0) saved.size else known + 1}", "url" to url))
            }
        }
    }
}
