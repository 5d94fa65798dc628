/*
 * Saves a story's link and title to one of five read-later services. Each service object keeps its
 * credentials in one private shared-preferences file, under keys prefixed with its id. A service
 * counts as signed in when its required fields are non-empty. It implements send by building a
 * form, JSON or query-string request, which the companion's private HTTP helpers then execute.
 * send reads whatever save stored, so credentials must be saved before sending, and signOut
 * removes those same keys.
 */
package com.dorlarex.feeds.sync

import android.content.Context
import android.util.Base64
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** A read-later service a story can be saved to. */
sealed class ReadLater(
    val id: String,
    val title: String,
    val fields: List<Pair<String, String>>
) {
    /**
     * All services share one preferences file, and their keys are kept apart only by the id
     * prefix, e.g. readwise.token.
     */
    internal fun prefs(ctx: Context) = ctx.getSharedPreferences("services", Context.MODE_PRIVATE)
    /**
     * A missing key yields the empty-string default, which isSignedIn treats as not set.
     */
    protected fun value(ctx: Context, key: String) =
        prefs(ctx).getString("$id.$key", "")!!

    /**
     * By default every declared field is required; a subclass can override this to require fewer.
     */
    open fun isSignedInFields(): List<String> = fields.map { it.first }

    fun isSignedIn(ctx: Context): Boolean =
        isSignedInFields().all { value(ctx, it).isNotEmpty() }

    fun save(ctx: Context, values: Map<String, String>) {
        prefs(ctx).edit().apply {
            // Blank entries are skipped, so leaving a form field empty keeps the previously stored
            // value rather than clearing it; other values are stored trimmed.
            values.forEach { (k, v) -> if (v.isNotBlank()) putString("$id.$k", v.trim()) }
            apply()
        }
    }

    fun signOut(ctx: Context) {
        prefs(ctx).edit().apply {
            // Only keys named in fields are removed, e.g. instapaper.user and instapaper.password.
            fields.forEach { remove("$id.${it.first}") }
            apply()
        }
    }

    /** Saves one item; returns whether the service accepted it. */
    abstract fun send(ctx: Context, url: String, title: String): Boolean

    object Instapaper : ReadLater(
        "instapaper", "Instapaper",
        listOf("user" to "Email or username", "password" to "Password (if you set one)")
    ) {
        // Authenticates with HTTP Basic.
        override fun send(ctx: Context, url: String, title: String): Boolean {
            // Form-encoded body, so a title containing spaces goes out with a '+' for each space.
            val body = form("url" to url, "title" to title)
            // With no password saved this becomes "user:", an empty password after the colon.
            val creds = "${value(ctx, "user")}:${value(ctx, "password")}"
            val auth = "Basic " + Base64.encodeToString(
                creds.toByteArray(Charsets.UTF_8), Base64.NO_WRAP
            )
            val code = post(
                "https://www.instapaper.com/api/add",
                body, "application/x-www-form-urlencoded", auth
            )
            // post returns -1 on any exception, which also falls outside this range and so yields
            // false.
            return code in 200..201
        }

        // The password is optional, so only the user is required.
        override fun isSignedInFields(): List<String> = listOf("user")
    }

    object Readwise : ReadLater(
        "readwise", "Readwise Reader",
        listOf("token" to "Access token")
    ) {
        override fun send(ctx: Context, url: String, title: String): Boolean {
            val body = JSONObject().put("url", url).put("title", title).toString()
            // Unlike the Bearer services, this key is sent under the Token scheme.
            val auth = "Token ${value(ctx, "token")}"
            return post("https://readwise.io/api/v3/save/", body, "application/json", auth)
                .let { it in 200..201 }
        }
    }

    object Pinboard : ReadLater(
        "pinboard", "Pinboard",
        listOf("token" to "API token (user:token)")
    ) {
        // The token rides the query string of a GET request.
        override fun send(ctx: Context, url: String, title: String): Boolean {
            // Every value is URL-encoded because all of them travel in the query string; an empty
            // title is replaced by the link itself as the description.
            val q = buildString {
                append("auth_token=").append(enc(value(ctx, "token")))
                append("&url=").append(enc(url))
                append("&description=").append(enc(title.ifEmpty { url }))
                append("&toread=yes&format=json")
            }
            // Success is judged by the response body containing the quoted word done, not by the
            // status code; any exception thrown by get becomes false.
            return try {
                get("https://api.pinboard.in/v1/posts/add?$q").contains("\"done\"")
            } catch (_: Exception) { false }
        }
    }

    object Wallabag : ReadLater(
        "wallabag", "wallabag",
        listOf(
            "server" to "Server address",
            "client_id" to "Client ID",
            "client_secret" to "Client secret",
            "user" to "Username",
            "password" to "Password"
        )
    ) {
        // Trades username + password for an OAuth token (the password
        // grant) before each save.
        override fun send(ctx: Context, url: String, title: String): Boolean {
            return try {
                var server = value(ctx, "server").trimEnd('/')
                if ("://" !in server) server = "https://$server"
                require(server.startsWith("https://")) { "wallabag over plain http" }

                // A fresh token is fetched on every save. postText throws on a failed request, and
                // getString throws if access_token is absent; both end in false.
                val token = JSONObject(
                    postText(
                        "$server/oauth/v2/token",
                        form(
                            "grant_type" to "password",
                            "client_id" to value(ctx, "client_id"),
                            "client_secret" to value(ctx, "client_secret"),
                            "username" to value(ctx, "user"),
                            "password" to value(ctx, "password")
                        ),
                        "application/x-www-form-urlencoded", null
                    )
                ).getString("access_token")

                // The token from the previous step authorises the actual save request.
                post(
                    "$server/api/entries.json",
                    form("url" to url, "title" to title),
                    "application/x-www-form-urlencoded",
                    "Bearer $token"
                ).let { it in 200..201 }
            } catch (_: Exception) {
                false
            }
        }
    }

    object Raindrop : ReadLater(
        "raindrop", "Raindrop.io",
        listOf("token" to "Test token")
    ) {
        override fun send(ctx: Context, url: String, title: String): Boolean {
            // pleaseParse is sent as an empty JSON object alongside the link and title.
            val body = JSONObject()
                .put("link", url)
                .put("title", title)
                .put("pleaseParse", JSONObject()).toString()
            return post(
                "https://api.raindrop.io/rest/v1/raindrop",
                body, "application/json", "Bearer ${value(ctx, "token")}"
            ).let { it in 200..201 }
        }
    }

    companion object {
        /**
         * This is a getter, so each access builds a new list; its order is the order that signedIn
         * returns.
         */
        val ALL: List<ReadLater> get() = listOf(Instapaper, Readwise, Pinboard, Raindrop, Wallabag)
        fun signedIn(ctx: Context) = ALL.filter { it.isSignedIn(ctx) }

        /**
         * Form encoding: spaces become '+', and non-ASCII characters are percent-encoded as their
         * UTF-8 bytes.
         */
        private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

        private fun form(vararg kv: Pair<String, String>) =
            kv.joinToString("&") { (k, v) -> enc(k) + "=" + enc(v) }

        /**
         * Shared connection setup with 20-second connect and read timeouts; Content-Type and
         * Authorization headers are set only when given.
         */
        private fun open(url: String, method: String, type: String?, auth: String?) =
            (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 20_000
                readTimeout = 20_000
                setRequestProperty("User-Agent", "Feeds/0.1 (DorlaRex; e-ink RSS reader)")
                if (type != null) setRequestProperty("Content-Type", "$type; charset=utf-8")
                if (auth != null) setRequestProperty("Authorization", auth)
            }

        /**
         * Returns the HTTP status code, or -1 if anything throws, including connection failures;
         * the body bytes are UTF-8, matching the charset header.
         */
        private fun post(url: String, body: String, type: String, auth: String): Int = try {
            val conn = open(url, "POST", type, auth)
            try {
                conn.doOutput = true
                conn.outputStream.use { it.write(body.toByteArray()) }
                conn.responseCode
            } finally { conn.disconnect() }
        } catch (_: Exception) { -1 }

        /**
         * Unlike post, this returns the response body and lets exceptions propagate, so callers
         * must catch them; reading inputStream throws on error statuses.
         */
        private fun postText(url: String, body: String, type: String, auth: String?): String {
            val conn = open(url, "POST", type, auth)
            conn.doOutput = true
            conn.outputStream.use { it.write(body.toByteArray()) }
            return try {
                conn.inputStream.use { it.readBytes().decodeToString() }
            } finally { conn.disconnect() }
        }

        /**
         * Same contract as postText, for a GET with no body, content type or auth header.
         */
        private fun get(url: String): String {
            val conn = open(url, "GET", null, null)
            return try {
                conn.inputStream.use { it.readBytes().decodeToString() }
            } finally { conn.disconnect() }
        }
    }
}
