package com.dorlarex.reader.engine.fixed

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF

/**
 * The fixed-layout engines all draw the same way: into a frame buffer of the
 * requested crop of a page. Shared here so the engines agree on one shape —
 * and one size cap — of frame.
 */
internal class Frame(val width: Int, val height: Int, val clip: RectF, val scale: Float) {

    /** Matrix mapping page coordinates onto the frame. */
    val matrix: Matrix get() = Matrix().apply {
        setScale(scale, scale)
        // Scaling comes first, so the shift is in frame pixels: clip left 100 at scale 2 moves the
        // page 200 px left.
        postTranslate(-clip.left * scale, -clip.top * scale)
    }

    fun blank(): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // A new ARGB bitmap starts transparent; erased to white, undrawn areas read as paper.
        bitmap.eraseColor(WHITE)
        return bitmap
    }

    companion object {
        const val MAX_SIDE = 8192
        /** What a frame is erased to. */
        const val WHITE = 0xFFFFFFFF.toInt()

        /**
         * A frame of [scale] over [clip], each side capped to [MAX_SIDE]. A scale
         * that is not a finite positive number falls back to 1.
         */
        fun of(pageWidth: Float, pageHeight: Float, scale: Float, clip: RectF?): Frame {
            val requested = if (scale > 0f && scale.isFinite()) scale else 1f
            // A usable crop is copied, so the frame never aliases the caller's
            // RectF; anything else draws the whole page.
            val clip = if (clip != null && clip.width() > 0f && clip.height() > 0f) {
                RectF(clip)
            } else RectF(0f, 0f, pageWidth, pageHeight)
            // Rounded to nearest: a 100.3-point clip at scale 2 gives 200.6 + 0.5, so 201 px, and
            // never less than 1.
            val width = (clip.width() * requested + 0.5f).toInt().coerceIn(1, MAX_SIDE)
            val height = (clip.height() * requested + 0.5f).toInt().coerceIn(1, MAX_SIDE)
            return Frame(width, height, clip, requested)
        }
    }
}
