/*
 * Treats one picture file as a one-page book. Its size is probed once, while the object is built.
 * Every render or content-box scan reopens the file through open, which yields null instead of
 * throwing, and the lock keeps those reads one at a time.
 */
package com.dorlarex.reader.engine.fixed

import android.graphics.Bitmap
import android.graphics.RectF
import com.dorlarex.reader.engine.Book
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/**
 * A single picture, shown as a one-page book.
 */
internal class ImageBook(private val file: File) : FixedBook(file) {

    /** The file is read for every render; the size is asked once. */
    private val lock = Any()
    /**
     * Evaluated in the constructor, so an undecodable file fails construction with UnreadableBook.
     */
    private val size = Pictures.size { open() }
        ?: throw UnreadableBook("${file.name} is not a picture this device can decode")

    override val pageCount: Int get() = 1

    private fun open(): InputStream? = try {
        FileInputStream(file)
    } catch (_: Exception) {
        null
    }

    override fun pageSize(page: Int) = RectF(0f, 0f, size.width.toFloat(), size.height.toFloat())

    override fun render(page: Int, scale: Float, clip: RectF?, abort: Book.Abort?): Bitmap = synchronized(lock) {
        abort?.bind { }
        try {
            Pictures.render(
                { open() }, size,
                Frame.of(size.width.toFloat(), size.height.toFloat(), scale, clip), abort,
            )
        } finally {
            // Cleared in finally so the abort never stays bound after a failed render.
            abort?.bind(null)
        }
    }

    override fun contentBox(page: Int): RectF? = synchronized(lock) {
        Pictures.contentBox({ open() }, size)
    }

    override fun close() {}
}
