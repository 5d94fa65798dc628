package com.dorlarex.feeds

import android.content.Context
import android.content.SharedPreferences
import com.dorlarex.reader.data.Typography

/** Settings for feeds. */
object Settings {
    /**
     * Every setting lives in the one private "settings" file, and each reader fetches it anew.
     */
    private fun sharedPrefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)

    fun interval(ctx: Context) = sharedPrefs(ctx).getInt("interval", 60)
    fun wifiOnly(ctx: Context) = sharedPrefs(ctx).getBoolean("wifi_only", true)
    fun aheadTexts(ctx: Context) = sharedPrefs(ctx).getBoolean("ahead", true)

    /** Whether to draw images. */
    fun pictures(ctx: Context) = sharedPrefs(ctx).getBoolean("pictures", true)

    /** Muted entries, stored as a comma-separated list. */
    fun muted(ctx: Context) = sharedPrefs(ctx).getString("muted", "")!!
        .split(',').map { it.trim() }.filter { it.isNotEmpty() }

    /** How the home screen shows its feeds. */
    fun layout(ctx: Context): String =
        sharedPrefs(ctx).getString("layout", "expansive")!!

    fun unreadOnly(ctx: Context) = sharedPrefs(ctx).getBoolean("unread_only", true)
    fun oldestFirst(ctx: Context) = sharedPrefs(ctx).getBoolean("oldest_first", false)
    fun markOnTurn(ctx: Context) = sharedPrefs(ctx).getBoolean("mark_on_turn", false)
    fun volumeTurns(ctx: Context) = sharedPrefs(ctx).getBoolean("volume_turns", true)

    /** Automatic cleanup. */
    fun cleanEvery(ctx: Context) = sharedPrefs(ctx).getInt("clean_every", 8)

    /** The edition and when it is made. */
    fun editionOn(ctx: Context) = sharedPrefs(ctx).getBoolean("edition", true)
    fun editionTime(ctx: Context) = sharedPrefs(ctx).getInt("edition_time", 390)

    // Typography
    fun typography(ctx: Context): Typography {
        val sp = sharedPrefs(ctx)
        // Paragraph spacing and publisherStyles are fixed and have no stored key. The justify flag maps
        // to "justify" or "left".
        return Typography(
            fontSize = sp.getFloat("font_size", 10.5f),
            font = sp.getString("font", "Literata")!!,
            lineHeight = sp.getFloat("line_height", 1.4f),
            paragraphSpacing = 0.6f,
            marginH = sp.getFloat("margin_h", 24f),
            marginV = sp.getFloat("margin_v", 20f),
            align = if (sp.getBoolean("justify", true)) "justify" else "left",
            hyphenate = sp.getBoolean("hyphenate", true),
            publisherStyles = false)
    }

    /**
     * Only Boolean, Int, Float and String values are stored. Any other type leaves the key
     * unchanged.
     */
    fun put(ctx: Context, key: String, v: Any) {
        val e = sharedPrefs(ctx).edit()
        when (v) {
            is Boolean -> e.putBoolean(key, v)
            is Int -> e.putInt(key, v)
            is Float -> e.putFloat(key, v)
            is String -> e.putString(key, v)
        }
        // apply writes to disk in the background. Reads through this shared instance see the value
        // at once.
        e.apply()
    }
}
