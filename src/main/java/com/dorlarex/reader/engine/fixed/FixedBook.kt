/*
 * Page tokens are just clamped page indexes, so a saved position maps straight back to a page with
 * no layout involved, while subclasses supply the page count, sizes and drawing.
 */
package com.dorlarex.reader.engine.fixed

import android.graphics.PointF
import android.graphics.RectF
import com.dorlarex.reader.data.Typography
import com.dorlarex.reader.engine.Book
import java.io.File

/**
 * Defaults shared by the fixed-layout books: no text, no links, no reflow.
 */
internal abstract class FixedBook(file: File) : Book {

    override val path = file.absolutePath

    override val format = Book.engineExt(file.extension)

    override var pixelsPerPoint = 4.7222223f

    override fun layout(widthPx: Int, heightPx: Int, t: Typography) = false

    override fun tokenFor(page: Int) = clamp(page).toLong()

    /**
     * A negative token gives page 0, and a token past Int range is capped before clamping, so on a
     * 10-page book 5_000_000_000 becomes page 9.
     */
    override fun pageFor(token: Long): Int =
        if (token < 0) 0 else clamp(token.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())

    override val title: String get() = ""

    override val author: String get() = ""

    override fun words(page: Int): List<Book.Word> = emptyList()

    override fun text(page: Int) = ""

    override fun search(page: Int, needle: String): List<RectF> = emptyList()

    override fun toc(): List<Book.TocEntry> = emptyList()

    override fun links(page: Int): List<Book.LinkHit> = emptyList()

    override fun select(page: Int, a: PointF, b: PointF): Book.Selection? = null

    override val isReflowable = false

    /**
     * With a pageCount of 0 the range is 0..0, so every page becomes 0 rather than the call
     * throwing.
     */
    protected fun clamp(page: Int) = page.coerceIn(0, (pageCount - 1).coerceAtLeast(0))
}
