/*
 * Builds list rows and the switch drawn in them. row lays out a weighted text column and an
 * optional trailing view in a horizontal LinearLayout. Toggle is a plain View whose on state is
 * drawn and reported to accessibility services; it handles no taps itself.
 */
package com.dorlarex.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.LinearLayout
import android.widget.Switch
import kotlin.math.max

/** List rows: a title, an optional subtitle below it and an optional view at the end. */
object Rows {

    /** An empty [subtitle] is not shown; without [onClick] the row takes no taps. */
    fun row(
        ctx: Context,
        title: String,
        subtitle: String = "",
        trailing: View? = null,
        onClick: (() -> Unit)? = null,
    ): View = Ui.horizontal(ctx).apply {
        gravity = Gravity.CENTER_VERTICAL
        // A row with a subtitle, or with a title that wraps, grows past this minimum height.
        minimumHeight = Ui.dp(ctx, 56f)
        setPadding(Ui.dp(ctx, 20f), Ui.dp(ctx, 10f), Ui.dp(ctx, 20f), Ui.dp(ctx, 10f))
        // The weighted column takes the width that the trailing view leaves, so a long title wraps
        // and is cut off after two lines instead of squeezing the trailing view.
        addView(Ui.vertical(ctx).apply {
            addView(Ui.text(ctx, title, 17f, 500).apply {
                maxLines = 2; ellipsize = TextUtils.TruncateAt.END
            })
            if (subtitle.isNotEmpty()) addView(Ui.text(ctx, subtitle, 15f).apply {
                maxLines = 2; ellipsize = TextUtils.TruncateAt.END
                setPadding(0, Ui.dp(ctx, 2f), 0, 0)
            })
        }, Ui.weighted())
        if (trailing != null) addView(trailing, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { leftMargin = Ui.dp(ctx, 12f) })
        // Without onClick the row is neither focusable nor given a listener.
        if (onClick != null) {
            isFocusable = true
            setOnClickListener { onClick() }
        }
    }

    /**
     * An on/off switch, drawn only: the row it sits in flips [on] when tapped. [label] names it
     * to screen readers.
     */
    class Toggle(ctx: Context, on: Boolean, label: String) : View(ctx) {

        /**
         * The setter redraws the switch and updates stateDescription, so screen readers hear the
         * change.
         */
        var on: Boolean = on
            set(v) {
                field = v
                invalidate()
                stateDescription = if (v) "On" else "Off"
            }

        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        init {
            contentDescription = label
            stateDescription = if (on) "On" else "Off"
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // Always 52 by 32 dp, whatever the parent's measure specs allow.
            setMeasuredDimension(Ui.dp(context, 52f), Ui.dp(context, 32f))
        }

        override fun onDraw(c: Canvas) {
            val w = width.toFloat()
            val h = height.toFloat()
            val line = max(1f, Ui.dpf(context, 2f))
            // A radius of half the height gives the track round ends and sets the knob's size.
            val r = h / 2
            // The track: filled ink when on, an ink outline when off.
            paint.color = Palette.INK
            paint.style = if (on) Paint.Style.FILL else Paint.Style.STROKE
            paint.strokeWidth = line
            // Inset by half the line width, so the outline's stroke stays inside the view's
            // bounds.
            c.drawRoundRect(line / 2, line / 2, w - line / 2, h - line / 2, r, r, paint)
            // The knob sits at the end the switch is set to: paper on ink, ink on paper.
            paint.style = Paint.Style.FILL
            paint.color = if (on) Palette.PAPER else Palette.INK
            val cx = if (on) w - r else r
            // The knob's radius is r minus three line widths: at 32dp tall with a 2dp line, that
            // is 16 - 6 = 10dp, a 20dp knob.
            c.drawCircle(cx, r, r - 3 * line, paint)
        }

        override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
            super.onInitializeAccessibilityNodeInfo(info)
            // Reported as a checkable Switch that is checked when on, so accessibility services
            // treat it as a switch.
            info.className = Switch::class.java.name
            info.isCheckable = true
            info.isChecked = on
        }
    }
}
