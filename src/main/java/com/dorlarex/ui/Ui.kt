/*
 * Helpers for building views in code. Sizes are converted from dp using the display density. The
 * text and button helpers read Palette's colours at call time. The layout-param helpers make
 * LinearLayout params. insetForSystemBars pads a view clear of the system bars and the keyboard.
 */
package com.dorlarex.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.max

/** Building blocks for code-built views: sizes in dp, text, buttons, layout params. */
object Ui {

    /**
     * Rounded to the nearest pixel: 1dp at density 2.625 gives 3px. A fraction of a dp at low
     * density can round to 0, which is why the hairline and stroke use max(1, …).
     */
    fun dp(ctx: Context, v: Float): Int = Math.round(v * ctx.resources.displayMetrics.density)

    fun dpf(ctx: Context, v: Float): Float = v * ctx.resources.displayMetrics.density

    /** A height that holds text: dp, grown with the user's font scale. */
    fun dpText(ctx: Context, v: Float): Int =
        Math.round(v * ctx.resources.displayMetrics.density * ctx.resources.configuration.fontScale)

    fun vertical(ctx: Context): LinearLayout = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

    fun horizontal(ctx: Context): LinearLayout = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }

    /** Text in sp at the given font weight (400 regular, 500 medium, 700 bold). */
    fun text(ctx: Context, s: String, size: Float = 17f, weight: Int = 400, color: Int = Palette.INK): TextView =
        TextView(ctx).apply {
            text = s
            // TextView's textSize setter takes sp, so the size follows the user's font scale.
            textSize = size
            setTextColor(color)
            // The weight gives medium or bold without a separate font file.
            typeface = Typeface.create(Typeface.DEFAULT, weight, false)
        }

    /** Filled is ink with paper text, full width; otherwise outlined and as wide as its label. */
    fun button(
        ctx: Context,
        label: String,
        filled: Boolean = false,
        height: Float = 52f,
        textSize: Float = 17f,
        onClick: () -> Unit,
    ): View = text(ctx, label, textSize, 500, if (filled) Palette.PAPER else Palette.INK).apply {
        gravity = Gravity.CENTER
        setPadding(dp(ctx, 18f), 0, dp(ctx, 18f), 0)
        // Both backgrounds have 12dp corners. The outlined one has a paper fill and a 1dp ink
        // stroke.
        background = if (filled) rounded(ctx, Palette.INK, null, 12f) else rounded(ctx, Palette.PAPER, Palette.INK, 12f)
        // Clickable and focusable, so both taps and keyboard focus reach it.
        isClickable = true
        isFocusable = true
        setOnClickListener { onClick() }
        // The params are LinearLayout params, which Sheet.footer's cast relies on. The height is
        // plain dp and does not grow with font scale.
        layoutParams = LinearLayout.LayoutParams(
            if (filled) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT,
            dp(ctx, height),
        )
    }

    /** A rounded rectangle; a null stroke draws no outline. */
    fun rounded(ctx: Context, fill: Int, stroke: Int?, radiusDp: Float): Drawable = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = dpf(ctx, radiusDp)
        // The stroke is never thinner than 1px.
        if (stroke != null) setStroke(max(1, dp(ctx, 1f)), stroke)
    }

    /** A 1dp line across, never thinner than 1px. */
    fun hairline(ctx: Context): View = View(ctx).apply {
        setBackgroundColor(Palette.HAIRLINE)
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, max(1, dp(ctx, 1f)))
    }

    /** Takes the height left in a vertical LinearLayout. */
    fun fill() = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)

    /** Takes the width left in a horizontal LinearLayout. */
    fun weighted() = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)

    /**
     * Full width and as tall as the content.
     */
    fun matchWrap() = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    /**
     * The app draws edge to edge: pad [v] clear of the system bars, and of the keyboard so that
     * fields in sheets stay in sight.
     */
    fun insetForSystemBars(v: View) {
        v.setOnApplyWindowInsetsListener { view, insets ->
            val i = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.ime())
            view.setPadding(i.left, i.top, i.right, i.bottom)
            // Returns CONSUMED, so the children are not sent these insets and do not pad for them
            // a second time.
            WindowInsets.CONSUMED
        }
        // Asks for a new insets pass, so the listener runs even when insets were already sent to
        // this view.
        v.requestApplyInsets()
    }
}
