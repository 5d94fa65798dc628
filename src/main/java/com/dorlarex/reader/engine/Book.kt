package com.dorlarex.reader.engine

import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.RectF
import com.dorlarex.reader.data.Typography
import com.dorlarex.reader.engine.epub.Epub
import com.dorlarex.reader.engine.epub.ZipPaths
import com.dorlarex.reader.engine.fb2.Fb2
import com.dorlarex.reader.engine.fixed.CbzBook
import com.dorlarex.reader.engine.fixed.ImageBook
import com.dorlarex.reader.engine.fixed.PdfBook
import com.dorlarex.reader.engine.fixed.UnreadableBook
import com.dorlarex.reader.engine.html.Html
import com.dorlarex.reader.engine.layout.ReflowBook
import com.dorlarex.reader.engine.mobi.MobiDoc
import java.io.File

/**
 * A book the reader can open: its metadata, pages, layout, rendering, text and links.
 * PDF, CBZ and image books are fixed-layout; EPUB, FB2, MOBI, text and HTML books are
 * reflowable and laid out by [ReflowBook].
 */
interface Book {
    val title: String
    val author: String
    val pageCount: Int
    val format: String // engine format name, as returned by engineExt
    val path: String

    /** Size of a page. */
    fun pageSize(page: Int): RectF

    /** The content area of a page. */
    fun contentBox(page: Int): RectF?

    /**
     * Renders a page at [scale]. [clip] limits the render to a region of the page;
     * [abort] lets the caller cancel it.
     */
    fun render(page: Int, scale: Float, clip: RectF? = null, abort: Abort? = null): Bitmap

    fun toc(): List<TocEntry>
    fun links(page: Int): List<LinkHit>
    fun search(page: Int, needle: String): List<RectF>
    fun text(page: Int): String

    val isReflowable: Boolean
    fun layout(widthPx: Int, heightPx: Int, t: Typography): Boolean
    fun tokenFor(page: Int): Long // position token, mapped back by pageFor
    fun pageFor(token: Long): Int
    fun close()

    /**
     * Finds the page holding [anchor], searching outward from [guess] up to [window]
     * pages either way, so the first hit is also the nearest. A page also counts when
     * the anchor runs across from it onto the next page. Returns -1 when not found.
     */
    fun locate(anchor: String, guess: Int, window: Int = 80): Int {
        if (anchor.isBlank() || pageCount <= 0) return -1
        val start = guess.coerceIn(0, pageCount - 1)
        var d = 0
        // Texts are memoized per index so the follower lookup costs no extra
        // extraction pass.
        val texts = HashMap<Int, String>()
        fun textOf(p: Int): String = texts.getOrPut(p) {
            try { text(p) } catch (e: Exception) { "" }
        }
        while (d <= window) {
            val cand = if (d == 0) intArrayOf(start)
                       else intArrayOf(start + d, start - d)
            val hit = cand.firstOrNull { p ->
                p in 0 until pageCount && (
                    (try { search(p, anchor) } catch (e: Exception) { emptyList<RectF>() }).isNotEmpty() ||
                        (p + 1 < pageCount && Anchors.runsAcross(textOf(p), textOf(p + 1), anchor)))
            }
            if (hit != null) return hit
            d++
        }
        return -1
    }

    /**
     * A short passage of this page's text that [locate] can find the page by again;
     * empty when the page text cannot be read.
     */
    fun pageAnchor(page: Int): String = try { Anchors.anchorOf(text(page)) } catch (e: Exception) { "" }

    /** A word on a page and its box. */
    class Word(val text: String, val box: RectF)

    /** A selection's text and its highlight rects. */
    class Selection(val text: String, val quads: List<RectF>)

    /** Image areas on a page. */
    fun pictures(page: Int): List<RectF> = emptyList()
    /** Words on a page with their boxes. */
    fun words(page: Int): List<Word>
    /** The selection a drag from [a] to [b] covers, or null. */
    fun select(page: Int, a: PointF, b: PointF): Selection?

    /** Device pixels per point, set by the caller. */
    var pixelsPerPoint: Float

    class LinkHit(val box: RectF, val page: Int, val external: String?)
    class TocEntry(val title: String, val page: Int, val depth: Int)

    /** Render cancellation: a bound callback runs once the render is aborted. */
    class Abort {
        @Volatile var aborted = false; private set
        @Volatile private var onAbort: (() -> Unit)? = null
        fun abort() { aborted = true; onAbort?.invoke() }
        /** Binds the callback to run on abort; runs it at once if already aborted. */
        fun bind(close: (() -> Unit)?) { onAbort = close; if (aborted) close?.invoke() }
    }

    /** Text passages that identify a page and find it again after re-layout. */
    object Anchors {
        const val AROUND = 40
        private val PUNCT = Regex("[.,;:!?…\"“”«»()\\[\\]–—]+")
        private val SPACE = Regex("\\s+")

        private fun inWord(c: Char) = c.isLetterOrDigit() || c == '-' || c == '\'' || c == '\u2019'

        private fun runs(text: String): List<String> =
            PUNCT.split(SPACE.replace(text, " "), 0).map { it.trim() }.filter { it.isNotEmpty() }

        private fun words(run: String): Int = run.split(' ').size

        /** The page's own anchor, else its run with the most words, else its first characters. */
        fun anchorOf(text: String): String {
            val runs = runs(text)
            ownAnchor(text)?.let { return it }
            val longest = runs.maxByOrNull { words(it) }
            if (longest != null && words(longest) >= 2) return longest
            return text.trim().take(AROUND)
        }

        /** The first eight words of the first run with at least three words, or null. */
        fun ownAnchor(text: String): String? =
            runs(text).firstOrNull { words(it) >= 3 }?.split(' ')?.take(8)?.joinToString(" ")

        /**
         * The index of the page in [pages] where [passage] starts, using [context] (the
         * passage with surrounding text) to place it. Returns -1 when it can't be placed.
         */
        fun startWithin(pages: List<String>, context: String, passage: String): Int {
            val ctx = SPACE.replace(context, " ")
            val needle = SPACE.replace(passage, " ").trim()
            if (needle.isEmpty()) return -1
            val hits = generateSequence(ctx.indexOf(needle, 0, true).takeIf { it >= 0 }) { i ->
                ctx.indexOf(needle, i + 1, true).takeIf { it >= 0 }
            }.toList()
            // prefer the occurrence sitting AROUND characters from either end of the context
            val at = hits.firstOrNull { it == AROUND }
                ?: hits.firstOrNull { ctx.length - it - needle.length == AROUND }
                ?: hits.firstOrNull()
                ?: return -1
            val trimmed = ctx.trim()
            val offset = at - (ctx.length - ctx.trimStart().length)
            val joined = StringBuilder()
            val starts = IntArray(pages.size)
            pages.forEachIndexed { i, page ->
                val flatPage = SPACE.replace(page, " ").trim()
                if (flatPage.isNotEmpty() && joined.isNotEmpty()) joined.append(' ')
                starts[i] = joined.length
                joined.append(flatPage)
            }
            val found = joined.indexOf(trimmed, 0, true)
            if (found < 0) return -1
            val pos = found + offset
            return starts.indices.last { starts[it] <= pos }
        }

        /** Whether [anchor] starts at the end of [page] and continues onto [next]. */
        fun runsAcross(page: String, next: String, anchor: String): Boolean {
            val needle = flat(anchor)
            if (needle.isEmpty()) return false
            val tail = flat(page).takeLast(needle.length)
            val head = flat(next).take(needle.length)
            // a word split over the page break may join with or without a space
            val joins = if (page.isNotEmpty() && !page.last().isWhitespace() &&
                next.isNotEmpty() && !next.first().isWhitespace()
            ) listOf(" ", "") else listOf(" ")
            for (join in joins) {
                val joined = tail + join + head
                var i = joined.indexOf(needle)
                while (i >= 0) {
                    if (i < tail.length && needle.length + i > tail.length + join.length) return true
                    i = joined.indexOf(needle, i + 1)
                }
            }
            return false
        }

        /** Lowercased text with soft hyphens dropped and spacing normalized. */
        private fun flat(s: String): String =
            SPACE.replace(s.filter { it != '\u00ad' }, " ").trim().lowercase()

        /**
         * Splits [passage] into the part that ends [page] and the part that starts
         * [next], on whole words; null when no such split exists.
         */
        fun splitAcross(page: String, next: String, passage: String): Pair<String, String>? {
            val parts = SPACE.split(passage.trim(), 0).filter { it.isNotEmpty() }
            if (parts.size < 2) return null
            val end = SPACE.replace(page, " ").trim().lowercase()
            val start = SPACE.replace(next, " ").trim().lowercase()
            for (i in parts.size - 1 downTo 1) {
                val before = parts.take(i).joinToString(" ")
                val after = parts.drop(i).joinToString(" ")
                val b = before.lowercase()
                val a = after.lowercase()
                if (end.endsWith(b) && start.startsWith(a)) {
                    val k = end.length - b.length - 1
                    if ((k < 0 || !inWord(end[k])) && (a.length >= start.length || !inWord(start[a.length]))) {
                        return before to after
                    }
                }
            }
            return null
        }
    }

    companion object {
        val EXTENSIONS = setOf("pdf", "epub", "mobi", "azw", "azw3", "prc", "fb2", "cbz", "txt", "html", "htm", "xhtml", "jpg", "jpeg", "png")

        /** True for fixed-layout formats. */
        fun isFixed(format: String) =
            format == "pdf" || format == "cbz" || format == "jpg" || format == "png"

        /** The engine format name for a file extension. */
        fun engineExt(ext: String): String = when (ext.lowercase()) {
            "azw", "azw3", "prc" -> "mobi"
            "htm", "xhtml" -> "html"
            "jpeg" -> "jpg"
            else -> ext.lowercase()
        }

        fun open(file: File, t: Typography = Typography()): Book {
            val ext = file.extension
            val fmt = engineExt(ext)
            val src = file.absolutePath
            return when (fmt) {
                "pdf" -> PdfBook(file)
                "epub" -> ReflowBook(Epub.open(file, t.publisherStyles), src, fmt, t.publisherStyles) { Epub.open(file, it) }
                "mobi" -> ReflowBook(MobiDoc.open(file, t.publisherStyles), src, fmt, t.publisherStyles) { MobiDoc.open(file, it) }
                "fb2" -> {
                    val d = Fb2.open(file)
                    if (d.chapters.any { it.blocks.isNotEmpty() })
                        ReflowBook(d, src, fmt, t.publisherStyles)
                    else throw UnreadableBook("${file.name} is not an FB2 book")
                }
                "txt", "html" -> ReflowBook(Html.document(asHtml(file), t.publisherStyles), src, fmt, t.publisherStyles) { Html.document(asHtml(file), it) }
                "cbz" -> CbzBook(file)
                "jpg", "png" -> ImageBook(file)
                // Unknown formats are refused rather than opened.
                else -> throw UnreadableBook("${file.name}: .$fmt is not a format the reader opens")
            }
        }

        /**
         * Reads a text or HTML file as HTML: markup is returned as it is, plain text is
         * wrapped into a minimal document.
         */
        internal fun asHtml(file: File): String {
            val src = ZipPaths.decodeText(file.readBytes())
            if (src.trimStart().startsWith("<")) return src
            return buildString {
                append("<html><body>\n")
                src.split(Regex("\\r\\n|\\r|\\n")).forEach { line ->
                    val l = line.trim(); if (l.isEmpty()) return@forEach
                    append("<p>").append(l.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</p>\n")
                }
                append("</body></html>")
            }
        }

    }

    /** Decides whether a layout can be reused, must be redone, or needs the book reopened. */
    object Layouts {
        enum class Step { NONE, LAYOUT, REOPEN }
        /** Everything a layout depends on: viewport size, em size and style signature. */
        data class Key(val w: Float, val h: Float, val em: Float, val style: String)
        /** The style signature: the typography CSS plus the publisher-styles mode. */
        fun style(t: Typography) =
            t.css() + (if (t.publisherStyles) "|doc" else "|nodoc")

        /** REOPEN when the style differs from the one opened with, NONE when nothing changed, else LAYOUT. */
        fun step(opened: String, last: Key?, next: Key) =
            if (next.style != opened) Step.REOPEN else if (next == last) Step.NONE else Step.LAYOUT
    }
}
