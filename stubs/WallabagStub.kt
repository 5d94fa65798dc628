// Stands in for a wallabag server: OAuth password grant for an access token, then entries saved with it.
package stubs

class WallabagStub(val clientId: String, val clientSecret: String, val user: String, val password: String) : Stub() {
    val tokens = HashSet<String>()
    /** Saved links as (url, title). */
    val saved = ArrayList<Pair<String, String>>()

    override fun serve(c: Call) {
        val f = { k: String -> c.form[k]?.firstOrNull() }
        when (c.method + " " + c.path) {
            "POST /oauth/v2/token" -> when {
                f("client_id") != clientId || f("client_secret") != clientSecret -> c.reply(400, mapOf("error" to "invalid_client"))
                // Only the password grant is accepted, so a refresh_token grant, which wallabag
                // accepts, gets a 400 here, and issued tokens never expire despite expires_in.
                f("grant_type") != "password" || f("username") != user || f("password") != password ->
                    c.reply(400, mapOf("error" to "invalid_grant"))
                else -> c.reply(200, mapOf("access_token" to java.util.UUID.randomUUID().toString().also { tokens.add(it) },
                    "expires_in" to 3600, "token_type" to "bearer", "scope" to null, "refresh_token" to "r"))
            }
            "POST /api/entries.json" -> when {
                c.header("Authorization").removePrefix("Bearer ") !in tokens -> c.reply(401, mapOf("error" to "invalid_grant"))
                f("url").isNullOrEmpty() -> c.reply(400, mapOf("error" to "url missing"))
                else -> {
                    saved.add(f("url")!! to f("title").orEmpty())
                    c.reply(200, mapOf("id" to saved.size, "url" to f("url"), "title" to f("title")))
                }
            }
            else -> c.reply(404, mapOf("error" to "not found"))
        }
    }
}
