/*
 * Each object describes one sync service: its form fields, when the typed values are enough to
 * sign in, its server address and how its SyncClient is built. Values live in the "accounts"
 * preferences under "kind.field". save stores the fields, clears the session and, once complete,
 * creates the account row and calls Accounts.afterSave. signOut removes the values and the session
 * and deletes that row. The v lambdas read a value by field name.
 */
package com.dorlarex.feeds.sync.accounts

import android.content.Context
import android.content.SharedPreferences
import com.dorlarex.feeds.core.sync.FeedbinClient
import com.dorlarex.feeds.core.sync.Http
import com.dorlarex.feeds.core.sync.MinifluxClient
import com.dorlarex.feeds.core.sync.NewsBlurClient
import com.dorlarex.feeds.core.sync.ReaderClient
import com.dorlarex.feeds.core.sync.SyncClient
import com.dorlarex.feeds.core.sync.Web
import com.dorlarex.feeds.data.AccountStore
import com.dorlarex.feeds.data.Db
import com.dorlarex.feeds.sync.Accounts

/**
 * A service to sync with. `fields` describes the form; what is typed in
 * lives under `{kind}.{field}` in the preferences, with the session token
 * beside it.
 */
sealed class Service(
    val kind: String,
    val title: String,
    val blurb: String,
    val fields: List<Pair<String, String>>,
) {
    /** The client, talking through `http`. */
    abstract fun client(http: Http, v: (String) -> String, session: String): SyncClient

    /**
     * Decides sign-in from the typed values alone; a stored session is not needed.
     */
    protected abstract fun complete(v: (String) -> String): Boolean

    /** The server's address; services with a fixed host put theirs in its place. */
    open fun server(v: (String) -> String): String = Web.base(v("server"))

    /**
     * A key that was never stored reads as "".
     */
    fun value(ctx: Context, key: String): String = prefs(ctx).getString("$kind.$key", "")!!

    fun session(ctx: Context): String = value(ctx, SESSION)

    /**
     * True as soon as the required fields are filled, even before any session exists.
     */
    fun isSignedIn(ctx: Context): Boolean = complete { value(ctx, it) }

    /** Keeps the service's session token. */
    internal fun setSession(ctx: Context, s: String) {
        // apply writes in the background, while save and signOut use commit.
        prefs(ctx).edit().putString("$kind.$SESSION", s).apply()
    }

    fun save(ctx: Context, values: Map<String, String>) {
        val editor = prefs(ctx).edit()
        for ((key, value) in values) {
            // A blank value is skipped, so it keeps the old one rather than clearing it. Keys that
            // are not form fields are dropped, so save cannot set the session.
            if (value.isBlank() || fields.none { it.first == key }) continue
            editor.putString("$kind.$key", value.trim())
        }
        // The stored session is cleared on every save.
        editor.remove("$kind.$SESSION").commit()
        // commit is synchronous, so this check reads the values just written.
        if (!isSignedIn(ctx)) return

        val db = Db.get(ctx)
        // For Miniflux signed in by API key alone, the user passed here is "".
        AccountStore(db.writableDatabase).ensureAccount(
            kind,
            title,
            server { key -> value(ctx, key) },
            value(ctx, "user"),
            System.currentTimeMillis(),
        )
        Accounts.afterSave(ctx)
    }

    fun signOut(ctx: Context) {
        val editor = prefs(ctx).edit()
        (fields.map { it.first } + SESSION).forEach { editor.remove("$kind.$it") }
        // Removes every field and the session, not only the ones save wrote.
        editor.commit()
        val db = Db.get(ctx)
        val store = AccountStore(db.writableDatabase)
        // Deletes the row only if an account of this kind exists.
        store.account(kind)?.let { store.deleteAccount(it.id) }
    }

    /** The preferences that keep credentials and sessions. */
    internal fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("accounts", Context.MODE_PRIVATE)

    companion object {
        /** The token, under the same prefix as the credentials. */
        private const val SESSION = "session"
    }

    object Feedbin : Service(
        "feedbin",
        "Feedbin",
        "Sync with a Feedbin account",
        listOf("user" to "Email", "password" to "Password"),
    ) {
        override fun complete(v: (String) -> String) =
            v("user").isNotEmpty() && v("password").isNotEmpty()

        /**
         * The host is fixed and Feedbin has no server field, so typed text is never consulted.
         */
        override fun server(v: (String) -> String) = "https://api.feedbin.com"

        /**
         * The session is unused; the client gets only the email and password.
         */
        override fun client(http: Http, v: (String) -> String, session: String): SyncClient =
            FeedbinClient(http, v("user"), v("password"))
    }

    object GoogleReader : Service(
        "greader",
        "Google Reader API",
        "FreshRSS, Inoreader, BazQux, The Old Reader",
        listOf(
            "server" to "Server address",
            "user" to "Username or email",
            "password" to "Password (FreshRSS: API password)",
        ),
    ) {
        override fun complete(v: (String) -> String) =
            v("server").isNotEmpty() && v("user").isNotEmpty() && v("password").isNotEmpty()

        /**
         * The session is passed on, so a token kept earlier can be reused.
         */
        override fun client(http: Http, v: (String) -> String, session: String): SyncClient =
            ReaderClient(http, v("server"), v("user"), v("password"), session)
    }

    object Miniflux : Service(
        "miniflux",
        "Miniflux",
        "Sync with a Miniflux server",
        listOf(
            "server" to "Server address",
            "token" to "API key",
            "user" to "Username (without an API key)",
            "password" to "Password (without an API key)",
        ),
    ) {
        /**
         * && binds tighter than ||: a server plus either a token or both user and password. For
         * example, a server and a token with an empty user count as complete.
         */
        override fun complete(v: (String) -> String) =
            v("server").isNotEmpty() &&
                (v("token").isNotEmpty() || v("user").isNotEmpty() && v("password").isNotEmpty())

        /**
         * All four values are passed, with "" for those not typed.
         */
        override fun client(http: Http, v: (String) -> String, session: String): SyncClient =
            MinifluxClient(http, v("server"), v("token"), v("user"), v("password"))
    }

    object NewsBlur : Service(
        "newsblur",
        "NewsBlur",
        "Sync with a NewsBlur account",
        listOf("user" to "Username", "password" to "Password"),
    ) {
        override fun complete(v: (String) -> String) =
            v("user").isNotEmpty() && v("password").isNotEmpty()

        /**
         * The host is fixed; the form has no server field.
         */
        override fun server(v: (String) -> String) = "https://www.newsblur.com"

        /**
         * Gets the stored session, like ReaderClient.
         */
        override fun client(http: Http, v: (String) -> String, session: String): SyncClient =
            NewsBlurClient(http, v("user"), v("password"), session)
    }
}
