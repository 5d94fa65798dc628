package com.dorlarex.reader.engine.fixed

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import com.dorlarex.reader.engine.Book
import java.io.File

/**
 * A PDF, drawn page by page through a [PdfPages] source.
 */
internal class PdfBook(file: File, private val pages: PdfPages) : FixedBook(file) {

    /** The page source is used from one thread at a time. */
    private val lock = Any()

    override val pageCount = pages.count

    /** Per-page point sizes, probed without a bitmap. */
    private val sizes = arrayOfNulls<RectF>(pageCount.coerceAtLeast(0))

    /**
     * This book owns the page source it opens and closes it in close().
     */
    constructor(file: File) : this(file, RendererPages.open(file))

    private fun sizeOf(index: Int): RectF {
        // Out-of-range pages, and pages that report no usable size, get a
        // US Letter page in points.
        if (index !in sizes.indices) return RectF(0f, 0f, 612f, 792f)
        // The fallback is cached too, so a page whose size fails is asked only once.
        return sizes[index] ?: ((try {
            pages.size(index)
        } catch (_: Exception) {
            null
        })?.takeIf { it.width() > 0f && it.height() > 0f }
            ?: RectF(0f, 0f, 612f, 792f))
            .also { sizes[index] = it }
    }

    /**
     * A copy, so callers cannot change the cached size.
     */
    override fun pageSize(page: Int): RectF = synchronized(lock) { RectF(sizeOf(clamp(page))) }

    override fun render(page: Int, scale: Float, clip: RectF?, abort: Book.Abort?): Bitmap = synchronized(lock) {
        val index = clamp(page)
        val page = sizeOf(index)
        val frame = Frame.of(page.width(), page.height(), scale, clip)
        val bitmap = frame.blank()
        abort?.bind { } // no cancel hook: a draw is never interrupted
        try {
            // A render cancelled while it waited on the lock skips the draw.
            if (abort?.aborted != true && index in sizes.indices) {
                try {
                    pages.draw(index, bitmap, frame.matrix)
                } catch (_: Exception) {
                    // A page that will not draw shows blank rather than crashing.
                }
            }
            return bitmap
        } finally {
            abort?.bind(null)
        }
    }

    /**
     * The page is drawn at a small scale and scanned for ink, so the box is what
     * the page actually prints rather than its page box.
     */
    override fun contentBox(page: Int): RectF? = synchronized(lock) {
        val index = clamp(page)
        val page = sizeOf(index)
        if (index !in sizes.indices) return null
        val scale = Ink.scale(page.width(), page.height())
        // Drawn onto white, so only the page's own marks count as ink.
        val bitmap = Frame.of(page.width(), page.height(), scale, null).blank()
        try {
            pages.draw(index, bitmap, Matrix().apply { setScale(scale, scale) })
            Ink.box(bitmap, scale)
        } catch (_: Exception) {
            null // a page that will not draw has no content box
        } finally {
            // Only the box leaves this method, so the scan bitmap is freed whatever happens.
            bitmap.recycle()
        }
    }

    /**
     * Under the lock, close waits for a draw in progress.
     */
    override fun close() = synchronized(lock) {
        try { pages.close() } catch (_: Exception) {}
    }
}
