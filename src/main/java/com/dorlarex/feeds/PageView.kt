package com.dorlarex.feeds

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo

/** A page drawn as a bitmap. In dark mode the page is inverted, except for
 *  the picture areas, which are drawn as they are. */
@SuppressLint("ViewConstructor")
class PageView(ctx: Context) : View(ctx) {
    var page: Bitmap? = null
        set(v) { field = v; invalidate() }
    var dark = false
        set(v) { field = v; paint.colorFilter = if (v) invert else null; invalidate() }

    /** Callbacks for taps, page turns and size changes. */
    var hit: (Float, Float) -> Boolean = { _, _ -> false }
    var turn: (Int) -> Unit = {}
    var sizeChanged: (Int, Int) -> Unit = { _, _ -> }

    /** Where the pictures are, in page pixels. */
    var pictures: List<RectF> = listOf()

    /** The accessible text a screen reader reads for the page. */
    var describe: () -> String = { "" }

    private var downX = 0f
    private var downY = 0f

    init {
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        isFocusable = true
    }

    override fun onInitializeAccessibilityNodeInfo(info: android.view.accessibility.AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.text = describe()
        info.isScrollable = true
        info.addAction(android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD)
        info.addAction(android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD)}

    /** Scroll actions from assistive technology turn the page. */
    override fun performAccessibilityAction(action: Int, args: Bundle?): Boolean = when (action) {
        AccessibilityNodeInfo.ACTION_SCROLL_FORWARD -> { turn(1); true }
        AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD -> { turn(-1); true }
        else -> super.performAccessibilityAction(action, args)
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        // Zero sizes are skipped so sizeChanged never sees an empty view.
        if (w > 0 && h > 0) sizeChanged(w, h)}

    override fun onDraw(c: Canvas) {
        // The background follows the mode, so any area the bitmap does not cover is never bright
        // in dark mode.
        c.drawColor(if (dark) Color.BLACK else Color.WHITE)
        val p = page ?: return
        c.drawBitmap(p, 0f, 0f, paint)
        // In dark mode, redraw the picture areas without the inversion.
        if (dark) for (r in pictures) {
            // The bitmap is drawn unscaled at 0,0, so page pixels equal view pixels. The
            // coordinates are truncated, so 10.9 becomes 10.
            val box = Rect(r.left.toInt(), r.top.toInt(), r.right.toInt(), r.bottom.toInt())
            // The same rect is both source and destination, so the unfiltered copy lands exactly
            // over its inverted twin.
            c.drawBitmap(p, box, box, plain)
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = e.x; downY = e.y }
            MotionEvent.ACTION_UP -> {
                val dx = e.x - downX
                val dy = e.y - downY
                // At density 2 this is 80 px. A tap must move under 40 px on both axes.
                val slop = 40 * resources.displayMetrics.density
                // A move between half the slop and the full slop does nothing. So does a mostly
                // vertical swipe.
                when {
                    // A horizontal fling turns the page.
                    kotlin.math.abs(dx) > slop && kotlin.math.abs(dx) > kotlin.math.abs(dy) * 1.5f ->
                        turn(if (dx < 0) 1 else -1)
                    // A tap not handled by hit turns back on the left third, forward elsewhere.
                    kotlin.math.abs(dx) < slop / 2 && kotlin.math.abs(dy) < slop / 2 && !hit(e.x, e.y) ->
                        turn(if (e.x < width * 0.3f) -1 else 1)
                }
            }
        }
        // The down event is always claimed, or the matching up would never arrive.
        return true
    }

    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val plain = Paint(Paint.FILTER_BITMAP_FLAG)
    private companion object {
        // Each colour channel becomes 255 minus itself and alpha is kept. White 255 becomes 0, and
        // a grey of 200 becomes 55.
        val invert = ColorMatrixColorFilter(ColorMatrix(floatArrayOf(
            -1f, 0f, 0f, 0f, 255f,
            0f, -1f, 0f, 0f, 255f,
            0f, 0f, -1f, 0f, 255f,
            0f, 0f, 0f, 1f, 0f)))
    }
}
