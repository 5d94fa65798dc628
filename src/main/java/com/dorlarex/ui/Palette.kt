/*
 * Holds the app's three colours as globals that apply switches between a day set and a night set,
 * following the system's night mode. apply also paints the window background and sets the system
 * bar icons to match. Views copy these values when they are built, so anything built before apply
 * has the day colours.
 */
package com.dorlarex.ui

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.view.WindowInsetsController

/** The colours: ink on paper by day, paper-white ink on black by night. */
object Palette {

    /**
     * Starts with the day colours; only apply changes it.
     */
    var INK: Int = DAY_INK
        private set
    var PAPER: Int = DAY_PAPER
        private set
    var HAIRLINE: Int = DAY_HAIRLINE
        private set

    /** Follows the system's night flag. */
    fun isNight(ctx: Context): Boolean =
        ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    /** Picks day or night colours and sets the window to them; call before any view is built. */
    fun apply(a: Activity) {
        // Read from the activity's current configuration.
        val night = isNight(a)
        INK = if (night) NIGHT_INK else DAY_INK
        PAPER = if (night) NIGHT_PAPER else DAY_PAPER
        HAIRLINE = if (night) NIGHT_HAIRLINE else DAY_HAIRLINE
        a.window.setBackgroundDrawable(ColorDrawable(PAPER))
        // The bars are drawn over the paper, so their icons take the ink's side. The decor view's
        // controller, since the window has none before its decor is made.
        val light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
            WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
        // The second argument is the mask of both light flags. Day passes them set, giving dark
        // icons on white. Night passes 0, clearing them, giving light icons on black. The ?. skips
        // the call when there is no controller.
        a.window.decorView.windowInsetsController?.setSystemBarsAppearance(if (night) 0 else light, light)
    }

    /**
     * ARGB with full alpha.
     */
    private const val DAY_INK = 0xFF000000.toInt()
    private const val DAY_PAPER = 0xFFFFFFFF.toInt()
    private const val DAY_HAIRLINE = 0xFFB0B0B0.toInt()
    private const val NIGHT_INK = 0xFFFFFFFF.toInt()
    private const val NIGHT_PAPER = 0xFF000000.toInt()
    private const val NIGHT_HAIRLINE = 0xFF606060.toInt()
}
