package com.dorlarex.reader.engine.fixed

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.dorlarex.reader.engine.Book
import java.io.InputStream

/**
 * Decoding, drawing and trimming of picture files.
 */
object Pictures {

    /** The extensions taken to be pictures, lower case and without the dot. */
    val EXTENSIONS = setOf("png", "jpg", "jpeg", "webp", "gif")

    /**
     * Whether the file [name] ends in, path aside, has one of the [EXTENSIONS]. Hidden files,
     * whose name starts with a dot, never count.
     */
    fun isPicture(name: String): Boolean {
        val file = name.substringAfterLast('/').substringAfterLast('\\')
        if (file.startsWith(".")) return false
        return file.substringAfterLast('.', missingDelimiterValue = "").lowercase() in EXTENSIONS
    }

    /** A picture's size in pixels. */
    class Size(val width: Int, val height: Int)

    /**
     * The picture's size read from its header without decoding its pixels; null when the stream
     * cannot be opened or read, or gives no positive size.
     */
    fun size(open: () -> InputStream?): Size? {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        try {
            open()?.use { BitmapFactory.decodeStream(it, null, options) }
        } catch (_: Exception) {
            return null
        }
        if (options.outWidth <= 0 || options.outHeight <= 0) return null
        return Size(options.outWidth, options.outHeight)
    }

    /**
     * The largest power of two whose subsampling still leaves the picture at least [scale] of
     * its size; 1 for a scale that is not between 0 and 1.
     */
    fun sampleFor(scale: Float): Int {
        if (scale <= 0f || scale.isNaN() || scale.isInfinite() || scale >= 1f) return 1
        var sample = 1
        while (sample * 2 <= 1f / scale) sample *= 2
        return sample
    }

    fun decode(open: () -> InputStream?, scale: Float): Bitmap? = try {
        open()?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply {
                inSampleSize = sampleFor(scale)
                inPreferredConfig = Bitmap.Config.ARGB_8888
            })
        }
    } catch (_: Exception) {
        null
    } catch (_: OutOfMemoryError) {
        null
    }

    /**
     * Draws the picture onto the frame's blank bitmap, stretched to [size] and placed by the
     * frame's matrix. The blank bitmap is returned as it is when aborted or when the picture
     * cannot be decoded.
     */
    internal fun render(open: () -> InputStream?, size: Size, frame: Frame, abort: Book.Abort?): Bitmap {
        val page = frame.blank()
        if (abort?.aborted == true) return page
        val photo = decode(open, frame.scale) ?: return page
        try {
            if (abort?.aborted == true) return page
            val matrix = frame.matrix
            matrix.preScale(size.width.toFloat() / photo.width, size.height.toFloat() / photo.height)
            Canvas(page).drawBitmap(photo, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
        } finally {
            photo.recycle()
        }
        return page
    }

    /**
     * The box around the picture's inked content, found on a rendering of it at its own size.
     */
    fun contentBox(open: () -> InputStream?, size: Size): RectF? {
        val width = size.width.toFloat()
        val height = size.height.toFloat()
        val scale = Ink.scale(width, height)
        val page = render(open, size, Frame.of(width, height, scale, null), null)
        return try {
            Ink.box(page, scale)
        } finally {
            page.recycle()
        }
    }
}
