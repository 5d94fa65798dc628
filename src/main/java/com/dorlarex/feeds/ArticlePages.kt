package com.dorlarex.feeds

import android.graphics.Bitmap
import android.graphics.RectF
import com.dorlarex.reader.data.Typography
import com.dorlarex.reader.engine.Book
import com.dorlarex.reader.engine.html.Html
import com.dorlarex.reader.engine.layout.ReflowBook
import com.dorlarex.reader.engine.model.Align
import com.dorlarex.reader.engine.model.Block
import com.dorlarex.reader.engine.model.Chapter
import com.dorlarex.reader.engine.model.Doc
import com.dorlarex.reader.engine.model.Meta
import com.dorlarex.reader.engine.model.Resources
import com.dorlarex.reader.engine.model.Target

/** Pages of an article laid out by the same engine as the reader. */
class ArticlePages(html: String, title: String, pictures: (String) -> ByteArray?) {

    // Headings without an explicit alignment are set to start alignment.
    private val book = ReflowBook(
        Doc(
            listOf(Chapter("", Html.blocks(html, null, false,
                hrefResolver = { href ->
                    val r = href.trim()
                    when {
                        // The article is a single chapter, so fragment links target chapter 0. A
                        // bare "#" gives a null anchor.
                        r.startsWith("#") -> Target.Internal(0, r.substring(1).ifEmpty { null })
                        // Links with a scheme open outside. Relative links resolve to null and are
                        // not links.
                        Html.hasScheme(r) -> Target.External(r)
                        else -> null
                    }
                }).map { b ->
                    if (b is Block.Paragraph && b.style.heading > 0 && b.style.align == null)
                        // Runs and id are kept, so anchors still point at the heading.
                        Block.Paragraph(b.runs, b.style.copy(align = Align.START), b.id) else b
                }.toList())),
            Meta(title), emptyList(),
            Resources { pictures(it) }),
        "article", "html", false)

    /** Device pixels per point of the screen the pages are laid out for. */
    var pixelsPerPoint: Float by book::pixelsPerPoint

    /**
     * Returns the engine's result. Page count, render and hits depend on the last layout.
     */
    fun layout(widthPx: Int, heightPx: Int, t: Typography): Boolean = book.layout(widthPx, heightPx, t)

    val count: Int get() = book.pageCount

    fun render(page: Int): Bitmap = book.render(page, book.pixelsPerPoint)

    /** Hits in pixel metrics of a page bitmap rendered at the book's pixels per point. */
    fun links(page: Int): List<Book.LinkHit> = book.links(page).map {
        // Engine boxes are in points. Scaling by pixelsPerPoint matches render(), e.g. left 10 at
        // 2.0 becomes 20 px.
        Book.LinkHit(
            android.graphics.RectF(it.box.left * book.pixelsPerPoint,
                it.box.top * book.pixelsPerPoint,
                it.box.right * book.pixelsPerPoint,
                it.box.bottom * book.pixelsPerPoint),
            it.page, it.external)
    }

    /** Picture boxes in pixel metrics. */
    fun pictures(page: Int): List<android.graphics.RectF> = book.pictures(page).map {
        android.graphics.RectF(it.left * book.pixelsPerPoint, it.top * book.pixelsPerPoint,
            it.right * book.pixelsPerPoint, it.bottom * book.pixelsPerPoint)
    }

    /** Plain text of a page, or empty if it can't be read. */
    fun text(page: Int): String = try { book.text(page) } catch (e: Exception) { "" }

    /**
     * Frees the engine. The instance should not be used afterwards.
     */
    fun close() = book.close()
}
