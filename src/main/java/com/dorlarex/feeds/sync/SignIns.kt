package com.dorlarex.feeds.sync

import android.content.Context
import android.content.SharedPreferences
import android.webkit.CookieManager
import java.net.URI

/**
 * Sites the reader has signed in to in a WebView. Their system cookies are
 * handed to HTTP reading.
 */
object SignIns {
    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("signins", 0)

    /**
     * The set returned by prefs must not be modified, so add builds a new one.
     */
    fun hosts(ctx: Context): Set<String> = prefs(ctx).getStringSet("hosts", emptySet())!!

    fun add(ctx: Context, host: String) {
        val bare = host.lowercase().removePrefix("www.")
        prefs(ctx).edit()
            .putStringSet("hosts", hosts(ctx) + bare)
            .apply()
    }

    /**
     * Cookies for a URL, from any signed-in host it belongs to, including
     * subdomains.
     */
    fun cookieSource(ctx: Context): (String) -> String? {
        val app = ctx.applicationContext
        return { u ->
            val host = try {
                URI(u).host?.lowercase()?.removePrefix("www.")
            } catch (_: Exception) {
                // A malformed URL matches no host.
                null
            }
            // "news.example.com" matches "example.com", but "badexample.com" does not.
            val match = host != null && hosts(app).any { h -> host == h || host.endsWith(".$h") }
            if (match) runCatching {
                // Any failure reading cookies yields null.
                CookieManager.getInstance().getCookie(u)
            }.getOrNull() else null
        }
    }
}
