package com.dorlarex.feeds

import android.content.Context
import android.view.KeyEvent
import java.util.Locale

/** Configurable key bindings for reader actions. */

object Keys {

    /** action → (label, default key codes). */
    val ACTIONS = linkedMapOf(
        "next_page" to Pair("Next page", listOf(62, 22)),
        "prev_page" to Pair("Previous page", listOf(21)),
        "next_article" to Pair("Next article", listOf(38, 42)),
        "prev_article" to Pair("Previous article", listOf(39, 44)),
        "star" to Pair("Star", listOf(47)),
        "read" to Pair("Mark read or unread", listOf(41)),
        "browser" to Pair("Open in browser", listOf(43)),
        "share" to Pair("Share", listOf(36)),
    )

    fun codes(ctx: Context, action: String): List<Int> {
        val stored = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getInt("key_$action", -1)
        // Values of 0 or below, including the -1 default, fall back to the defaults. A stored
        // binding replaces all defaults with one code. An unknown action throws.
        return if (stored > 0) listOf(stored) else ACTIONS[action]!!.second
    }

    fun set(ctx: Context, action: String, code: Int) {
        ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putInt("key_$action", code).apply()
    }

    /**
     * When a code is bound to several actions, the first in ACTIONS order wins.
     */
    fun actionFor(ctx: Context, code: Int): String? =
        ACTIONS.keys.firstOrNull { code in codes(ctx, it) }

    /** "KEYCODE_BOOKMARK" → "Bookmark". */
    fun label(code: Int): String {
        val s = KeyEvent.keyCodeToString(code).removePrefix("KEYCODE_").replace('_', ' ').lowercase(Locale.ROOT)
        // Only the first letter is upper-cased. An empty string is returned as is.
        return if (s.isNotEmpty()) s[0].toString().uppercase(Locale.ROOT) + s.substring(1) else s
    }
}
