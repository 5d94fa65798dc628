// Stands in for Raindrop.io's REST API (api.raindrop.io/rest/v1/raindrop): bearer test token, created raindrops.
package stubs

import org.json.JSONObject

class RaindropStub(val token: String) : Stub() {
    /** Saved links as (link, title). */
    val saved = ArrayList<Pair<String, String>>()

    override fun serve(c: Call) {
        when {
            c.method != "POST" || c.path != "/rest/v1/raindrop" -> c.reply(404, mapOf("result" to false))
            c.header("Authorization") != "Bearer $token" -> c.reply(401, mapOf("result" to false, "error" to "Unauthorized"))
            else -> {
                val drop = JSONObject(c.body)
                val link = drop.optString("link").ifEmpty { return c.reply(400, mapOf("result" to false, "errorMessage" to "link required")) }
                saved.add(link to drop.optString("title"))
                // The _id is the save count, so ids run 1, 2, 3 in this stub, unlike the ids
                // Raindrop.io assigns.
                c.reply(200, mapOf("result" to true, "item" to mapOf("_id" to saved.size, "link" to link, "title" to saved.last().second)))
            }
        }
    }
}
