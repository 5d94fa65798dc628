package com.dorlarex.reader.engine.fixed

import android.graphics.Bitmap
import android.graphics.RectF
import kotlin.math.max

/**
 * Finds the ink on a drawn page: the box the marks occupy, in page points.
 * Scanning for ink finds the content inside whatever blank margin the page has.
 */
internal object Ink {

    /** A pixel whose luma is below this counts as ink. */
    const val NEAR_WHITE = 235

    /** The longest side pages are scanned at. */
    const val SCAN_SIDE = 200

    /** Points per scanned pixel for a page. */
    fun scale(pageWidth: Float, pageHeight: Float): Float =
        SCAN_SIDE / max(pageWidth, max(pageHeight, 1f))

    fun isInk(argb: Int): Boolean {
        // Mostly transparent pixels are never ink, whatever their colour.
        if (argb ushr 24 < 128) return false
        // Rec. 601 weights summing to 1000, so luma / 1000 is 0..255; a grey of 240 is paper, 234
        // is ink.
        val luma = ((argb shr 16) and 0xFF) * 299 +
            ((argb shr 8) and 0xFF) * 587 +
            (argb and 0xFF) * 114
        return luma / 1000 < NEAR_WHITE
    }

    /**
     * The box of the ink in [bitmap], in page points — or null when the page is
     * blank. The caller knows the scale it drew at and it is divided back out
     * here, so the box comes back in the page's own space instead of in scanned
     * pixels.
     */
    fun box(bitmap: Bitmap, scale: Float): RectF? {
        val width = bitmap.width
        val height = bitmap.height
        // A non-positive scale would break the division back into points.
        if (width < 1 || height < 1 || scale <= 0f) return null
        // Row by row, through one reused row buffer.
        var minX = width
        var minY = height
        var maxX = -1
        var maxY = -1
        val row = IntArray(width)
        for (y in 0 until height) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1)
            for (x in 0 until width) {
                if (!isInk(row[x])) continue
                if (x < minX) minX = x
                if (x > maxX) maxX = x
                if (y < minY) minY = y
                if (y > maxY) maxY = y
            }
        }
        if (maxX < 0) return null
        // Max edges are inclusive pixels, hence + 1: at scale 0.25, ink ending at column 49
        // reaches 200 points.
        return RectF(minX / scale, minY / scale, (maxX + 1) / scale, (maxY + 1) / scale)
    }
}
