/*
 * Draws the Icon glyphs as filled paths. The path for the chosen icon is built once, in the
 * constructor, on a 24-unit grid. draw maps that grid onto the current bounds by translating and
 * scaling the canvas. Both intrinsic sizes are sizePx, so a view that centres its drawable at
 * intrinsic size, such as ImageView with CENTER, shows it sizePx square.
 */
package com.dorlarex.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/** Draws an [Icon] as one solid path in [color], [sizePx] square unless given other bounds. */
class IconDrawable(icon: Icon, private val sizePx: Int, color: Int) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; style = Paint.Style.FILL }

    // Drawn on a 24-unit grid, scaled to the bounds.
    private val path: Path = when (icon) {
        // The arrow head's tip is at (4,12). The shaft runs from x 11 to x 20, between y 10 and y
        // 14.
        Icon.BACK -> poly(4f, 12f, 11f, 5f, 11f, 10f, 20f, 10f, 20f, 14f, 11f, 14f, 11f, 19f)
        Icon.PREVIOUS -> poly(16f, 5f, 16f, 19f, 7f, 12f)
        Icon.NEXT -> poly(8f, 5f, 8f, 19f, 17f, 12f)
        // A plus of 1.5-unit half-thick arms, turned 45 degrees.
        Icon.CLOSE -> poly(
            13.5f, 4f, 13.5f, 10.5f, 20f, 10.5f, 20f, 13.5f, 13.5f, 13.5f, 13.5f, 20f,
            10.5f, 20f, 10.5f, 13.5f, 4f, 13.5f, 4f, 10.5f, 10.5f, 10.5f, 10.5f, 4f,
        ).apply { transform(Matrix().apply { setRotate(45f, 12f, 12f) }) }
    }

    /**
     * The arguments are x,y pairs: the first pair starts the path, each later pair draws a line to
     * it, and close joins the last point back to the first.
     */
    private fun poly(vararg p: Float) = Path().apply {
        moveTo(p[0], p[1])
        for (i in 2 until p.size step 2) lineTo(p[i], p[i + 1])
        close()
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        canvas.save()
        canvas.translate(b.left.toFloat(), b.top.toFloat())
        // Each axis is scaled on its own, so bounds that are not square stretch the glyph. Bounds
        // of 48 by 48 give a factor of 2 on both axes.
        canvas.scale(b.width() / 24f, b.height() / 24f)
        canvas.drawPath(path, paint)
        canvas.restore()
    }

    override fun getIntrinsicWidth() = sizePx

    override fun getIntrinsicHeight() = sizePx

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
