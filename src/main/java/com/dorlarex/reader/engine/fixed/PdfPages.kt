package com.dorlarex.reader.engine.fixed

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import java.io.Closeable

/**
 * The page source behind [PdfBook].
 */
internal interface PdfPages : Closeable {
    /**
     * PdfBook reads this once when constructed and calls these only under its lock.
     */
    val count: Int
    /** Page size in points. */
    fun size(index: Int): RectF
    /** Draws page [index] into [into] through [matrix]. */
    fun draw(index: Int, into: Bitmap, matrix: Matrix)
}
