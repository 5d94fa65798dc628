package com.dorlarex.feeds

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.dorlarex.feeds.data.Article
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Custom actions: a name plus a URL template with {tokens}. When a token is filled
 * while opening a link, the value is URL-encoded, but not when passing text to an
 * app to handle, since the value is not part of a URL string.
 */

object Actions {

    /**
     * Tokens that fill replaces, spelled exactly as they appear in a template.
     */
    val FIELDS = listOf("{url}", "{title}", "{feed}", "{author}", "{date}", "{summary}")

    data class Action(val name: String, val template: String, val open: Boolean)

    fun list(ctx: Context): List<Action> {
        try {
            // A missing key gives "[]", so an empty list. Any entry without name or template makes
            // the whole list empty via the catch.
            val raw = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("actions", "[]")
            val arr = JSONArray(raw)
            return (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // Entries saved without "open" default to opening a link.
                Action(o.getString("name"), o.getString("template"), o.optBoolean("open", true))
            }
        } catch (e: Exception) { return emptyList() }
    }

    fun save(ctx: Context, all: List<Action>) {
        ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("actions", JSONArray(all.map {
                JSONObject().put("name", it.name).put("template", it.template).put("open", it.open)
            }).toString()).apply()
    }

    private fun fillValue(encode: Boolean, s: String): String =
        if (encode) URLEncoder.encode(s, "UTF-8").replace("+", "%20") else s

    fun fill(template: String, a: Article, encode: Boolean): String {
        val date = a.published?.let {
            // Locale.US keeps English month names on any device locale. With no publish time,
            // {date} fills as empty.
            SimpleDateFormat("MMMM d, yyyy", Locale.US).format(Date(it))
        } ?: ""
        return template
            .replace("{url}", fillValue(encode, a.url))
            .replace("{title}", fillValue(encode, a.title))
            .replace("{feed}", fillValue(encode, a.feedTitle))
            .replace("{author}", fillValue(encode, a.author))
            .replace("{date}", fillValue(encode, date))
            .replace("{summary}", fillValue(encode, a.summary))
    }

    /** Opens the filled template as a link, or hands it to another app to handle. */
    fun run(ctx: Context, act: Action, a: Article) {
        // Any failure to start an activity, such as no app handling the intent, is swallowed, and
        // the action does nothing.
        try {
            if (act.open) {
                val url = fill(act.template, a, true)
                // NEW_TASK is needed when ctx is not an Activity, as from a widget.
                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } else {
                val text = fill(act.template, a, false)
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, text)
                }
                ctx.startActivity(Intent.createChooser(send, act.name)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        } catch (e: Exception) { /* no handler */ }
    }
}
