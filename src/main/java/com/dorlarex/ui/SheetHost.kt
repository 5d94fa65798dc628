/*
 * Layers the activity's views. The content view sits at index 0, and open adds the scrim and then
 * the sheet above it; close removes both. Only one sheet is ever shown, because open first closes
 * any open sheet, which runs that sheet's onClosed before the new one appears.
 */
package com.dorlarex.ui

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * The activity's content view: the screen frame, and above it at most one [Sheet] over a scrim.
 * A tap on the scrim closes the sheet.
 */
class SheetHost(activity: Activity) : FrameLayout(activity) {

    private var content: View? = null
    private var sheet: Sheet? = null
    private val scrim = View(activity).apply {
        // Ink at a quarter strength dims the screen below.
        setBackgroundColor(Palette.INK and 0x00FFFFFF or 0x40000000)
        setOnClickListener { close() }
    }

    val isOpen: Boolean get() = sheet != null

    /** The screen frame under the sheets. */
    fun setContent(v: View) {
        // Replaces any earlier content. Index 0 keeps the content under a sheet that is already
        // open.
        content?.let { removeView(it) }
        content = v
        addView(v, 0, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /** Shows [s] at once (its fields can take focus right after), replacing a sheet already open. */
    fun open(s: Sheet) {
        close()
        sheet = s
        // The scrim is added before the sheet, so the sheet lies on top and the scrim takes taps
        // everywhere else.
        addView(scrim, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Bottom gravity with a wrapped height pins the sheet to the bottom edge.
        addView(s, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    /** Closes the open sheet, if any, and runs its [Sheet.onClosed]. */
    fun close() {
        val s = sheet ?: return
        // Cleared first, so a close from within onClosed does nothing.
        sheet = null
        removeView(s)
        removeView(scrim)
        // Runs after both views are gone and the sheet field is cleared.
        s.onClosed?.invoke()
    }

    /** Back closes an open sheet (true); with none open it is left to the screens (false). */
    fun onBack(): Boolean {
        if (sheet == null) return false
        close()
        return true
    }
}
