/*
 * Maps reader actions to key codes. Each action has its own default codes, and a single code
 * stored in the settings preferences replaces them. A key press resolves to the first action, in
 * declared order, whose codes contain it.
 */
package com.dorlarex.feeds

import android.content.Context
import android.view.KeyEvent
import java.util.Locale

/** Configurable key bindings for reader actions. */

object Keys {

    /** action → (label, default key codes). */
    val ACTIONS = linkedMapOf(
        "next_page" to Pair("Next page", listOf(KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_DPAD_RIGHT)),
        "prev_page" to Pair("Previous page", listOf(KeyEvent.KEYCODE_DPAD_LEFT)),
        "next_article" to Pair("Next article", listOf(KeyEvent.KEYCODE_J, KeyEvent.KEYCODE_N)),
        "prev_article" to Pair("Previous article", listOf(KeyEvent.KEYCODE_K, KeyEvent.KEYCODE_P)),
        "star" to Pair("Star", listOf(KeyEvent.KEYCODE_S)),
        "read" to Pair("Mark read or unread", listOf(KeyEvent.KEYCODE_M)),
        "browser" to Pair("Open in browser", listOf(KeyEvent.KEYCODE_O)),
        "share" to Pair("Share", listOf(KeyEvent.KEYCODE_H)),
    )

    fun codes(ctx: Context, action: String): List<Int> {
        val stored = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getInt("key_$action", -1)
        // A stored code of zero or less, including the -1 read when nothing is saved, falls back
        // to the defaults; an action missing from ACTIONS throws here.
        return if (stored > 0) listOf(stored) else ACTIONS[action]!!.second
    }

    fun set(ctx: Context, action: String, code: Int) {
        ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putInt("key_$action", code).apply()
    }

    /**
     * When two actions share a code, the earlier one in ACTIONS wins; each check rereads the
     * preferences.
     */
    fun actionFor(ctx: Context, code: Int): String? =
        ACTIONS.keys.firstOrNull { code in codes(ctx, it) }

    /** "KEYCODE_BOOKMARK" → "Bookmark". */
    fun label(code: Int): String {
        // For example, KEYCODE_DPAD_LEFT becomes "dpad left", then "Dpad left".
        val s = KeyEvent.keyCodeToString(code).removePrefix("KEYCODE_").replace('_', ' ').lowercase(Locale.ROOT)
        return if (s.isNotEmpty()) s[0].toString().uppercase(Locale.ROOT) + s.substring(1) else s
    }
}
