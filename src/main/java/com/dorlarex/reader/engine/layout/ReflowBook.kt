package com.dorlarex.reader.engine.layout

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import android.text.Spanned
import com.dorlarex.reader.data.Typography
import com.dorlarex.reader.engine.Book
import com.dorlarex.reader.engine.epub.ZipPaths
import com.dorlarex.reader.engine.model.Contents
import com.dorlarex.reader.engine.model.Doc
import com.dorlarex.reader.engine.model.PrintBreaks
import com.dorlarex.reader.engine.model.Target
import kotlin.math.max
import kotlin.math.min

/**
 * A reflowable book laid out and drawn by [Paginator]. Positions survive a reflow through
 * [tokenFor]/[pageFor], which identify a page by its chapter and start offset.
 *
 * When [reopen] is given, toggling publisher styles in [layout] re-parses the document;
 * without it the document stays as it was first handed over.
 */
class ReflowBook(
    doc: Doc,
    override val path: String,
    override val format: String,
    publisherStyles: Boolean,
    // Called only when [layout] is asked for a different publisher-styles setting.
    // Absent for sources that cannot be reopened.
    private val reopen: ((publisherStyles: Boolean) -> Doc)? = null,
) : Book {

    override val isReflowable: Boolean = true

    /** Replaced by a freshly parsed document when publisher styles are toggled. */
    private var doc: Doc = PrintBreaks.joined(Contents.completed(doc))
    override val title: String get() = doc.meta.title
    override val author: String get() = doc.meta.author

    /**
     * This is the setting the current doc was parsed with. Without reopen it never changes, so
     * preview returns null for the other setting.
     */
    private var publisher: Boolean = publisherStyles
    private var typo: Typography = Typography()
    private var viewW = 400
    private var viewH = 600
    private var paginator: Paginator? = null
    private var key: Book.Layouts.Key? = null

    override var pixelsPerPoint: Float = 4.7222223f

    /**
     * Until layout is called, pages come from a default 400x600-pixel view with default
     * typography; after close(), from the last layout's view and typography.
     */
    private fun ensure(): Paginator = paginator ?: paginate(viewW, viewH, typo)

    private fun paginate(w: Int, h: Int, t: Typography): Paginator {
        // Each repagination closes the previous paginator before replacing it.
        paginator?.close()
        viewW = w; viewH = h; typo = t
        return Paginator(doc, t, w, h, pixelsPerPoint, Faces(t)).run().also { paginator = it }
    }

    // A position token packs a page's chapter into the high 32 bits and its start offset
    // within the chapter into the low 32 bits, so it stays valid across repagination.

    override val pageCount: Int get() = ensure().pages.size

    override fun layout(widthPx: Int, heightPx: Int, t: Typography): Boolean {
        // The key is measured in points, so the same view at a different pixelsPerPoint counts as
        // a new layout.
        val k = Book.Layouts.Key(widthPx / pixelsPerPoint, heightPx / pixelsPerPoint, t.fontSize, Book.Layouts.style(t))
        // The paginator check matters because close() clears the paginator but keeps key. The same
        // layout requested after close() therefore paginates again.
        if (k == key && paginator != null) return false
        // Publisher styles are applied when the document is parsed, so toggling them reopens it.
        if (t.publisherStyles != publisher && reopen != null) {
            publisher = t.publisherStyles
            // The reopened document gets the same preparation as the one given to the constructor.
            doc = PrintBreaks.joined(Contents.completed(reopen(publisher)))
        }
        paginate(widthPx, heightPx, t)
        key = k
        return true
    }

    /**
     * Renders the page starting at [token] with a throwaway [Paginator] over the current [doc],
     * leaving the live pagination untouched, and returns it with its image rectangles in pixels.
     * Null when the token is negative, its chapter is out of range, the publisher-styles setting
     * differs from the live one, or no non-empty page starts at that position.
     */
    fun preview(widthPx: Int, heightPx: Int, t: Typography, token: Long): ReflowBook.Preview? {
        // The doc was parsed for the live publisher-styles setting, so a preview for the other
        // setting cannot be built from it.
        if (token < 0 || t.publisherStyles != publisher) return null
        // ushr takes the chapter from the high half, and toInt keeps the low 32 bits as the
        // offset, which reverses the packing in tokenFor.
        val ch = (token ushr 32).toInt(); val off = token.toInt()
        if (ch < 0 || ch >= doc.chapters.size) return null
        val p = Paginator(doc, t, widthPx, heightPx, pixelsPerPoint, Faces(t), ch).run()
        // Empty pages are skipped, so a token that only matches an empty page gives no preview.
        val pg = p.pages.firstOrNull { it.chapter == ch && it.startOffset == off && it.items.isNotEmpty() }
        // The throwaway paginator is closed on every return path.
        if (pg == null) { p.close(); return null }
        val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        p.draw(pg, Canvas(bitmap))
        val r = ArrayList<RectF>()
        // The rectangles are copied and left in pixels, unlike pictures(), which returns points.
        for (it in pg.items) { if (it.image != null) it.imageRect?.let { r.add(RectF(it)) } }
        p.close()
        return Preview(bitmap, r)
    }

    /** The position token of this page: `(chapter << 32) | startOffset`, or 0 for no such page. */
    override fun tokenFor(page: Int): Long {
        val pg = ensure().pages.getOrNull(page) ?: return 0L
        // The mask keeps a negative offset from sign-extending into the chapter bits. For example,
        // chapter 2 at offset 500 gives 2 shl 32 + 500 = 8589935092.
        return (pg.chapter.toLong() shl 32) or (pg.startOffset.toLong() and 0xFFFFFFFFL)
    }

    /** The last page of the current pagination starting at or before the token's position;
     *  0 when none does or the token is negative. */
    override fun pageFor(token: Long): Int {
        if (token < 0) return 0
        val ch = (token ushr 32).toInt(); val off = token.toInt()
        val ps = ensure().pages
        // hit starts at 0, so a token that comes before every page maps to the first page.
        var lo = 0; var hi = ps.size - 1; var hit = 0
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            val p = ps[mid]
            // The search relies on pages being ordered by chapter and then start offset. It keeps
            // the last page whose start is at or before the token.
            if (p.chapter < ch || (p.chapter == ch && p.startOffset <= off)) { hit = mid; lo = mid + 1 } else hi = mid - 1
        }
        return hit
    }

    override fun pageSize(page: Int): RectF {
        ensure()
        // ensure() sets viewW and viewH when no layout has happened yet. Every page has the same
        // size, in points.
        return RectF(0f, 0f, viewW / pixelsPerPoint, viewH / pixelsPerPoint)
    }

    override fun render(page: Int, scale: Float, clip: RectF?, abort: Book.Abort?): Bitmap {
        val p = ensure()
        val pg = p.pages.getOrNull(page.coerceIn(0, p.pages.size - 1))
        val clip = clip ?: pageSize(page)
        // Adding 0.5 rounds to the nearest pixel, and each side is kept at least 1. For example, a
        // 84.7pt clip at scale 2 gives 169.4 + 0.5, which becomes 169.
        val bmp = Bitmap.createBitmap(
            (clip.width() * scale + 0.5f).toInt().coerceAtLeast(1),
            (clip.height() * scale + 0.5f).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888
        )
        bmp.eraseColor(Color.WHITE)
        // When there is no page or the render was aborted, the result is still a blank white
        // bitmap of the requested size.
        if (pg == null || abort?.aborted == true) return bmp
        val c = Canvas(bmp)
        // The paginator draws in view pixels, while clip and scale work in points. Dividing by
        // pixelsPerPoint first turns view pixels into points, then scale turns points into output
        // pixels.
        c.scale(scale / pixelsPerPoint, scale / pixelsPerPoint)
        // This translate runs after scale, so it is given in view pixels: clip.left in points
        // times pixelsPerPoint.
        c.translate(-clip.left * pixelsPerPoint, -clip.top * pixelsPerPoint)
        p.draw(pg, c)
        return bmp
    }

    /** Picture rectangles of the page, in points. */
    override fun pictures(page: Int): List<RectF> {
        val pg = ensure().pages.getOrNull(page) ?: return emptyList()
        return pg.items.mapNotNull { if (it.image == null) null else it.imageRect?.let { toPoints(it) } }
    }

    /**
     * Converts view pixels to points, the unit every rectangle returned by this class uses.
     */
    private fun toPoints(r: RectF): RectF =
        RectF(r.left / pixelsPerPoint, r.top / pixelsPerPoint, r.right / pixelsPerPoint, r.bottom / pixelsPerPoint)

    /* ---- text of a page: words, selection, plain text and search ---- */

    /** One line segment of a word on the page: the item it came from, the word's raw-char range
     *  in that item's layout, its text without soft hyphens, and the segment's box in points. */
    private class WordBox(val item: Paginator.Item, val st: Int, val en: Int, val text: String, val box: RectF)

    /** The words of the page in reading order. */
    private fun wordsOf(page: Int): List<WordBox> {
        val p = ensure()
        val pg = p.pages.getOrNull(page) ?: return emptyList()
        val out = ArrayList<WordBox>()
        for (it in pg.items) {
            val lay = it.layout ?: continue
            val s = it.text.toString()                  // raw item text, as the layout's lines index it
            var pos = lay.getLineStart(it.firstLine); val end = lay.getLineEnd(it.lastLine)
            while (pos < end) {
                while (pos < end && s[pos].isWhitespace()) pos++
                if (pos >= end) break
                val st = pos
                while (pos < end && !s[pos].isWhitespace()) pos++
                val cleaned = s.substring(st, pos).filter { it != SOFT_HYPHEN }
                // One entry per line the word spans, so a word broken across lines yields a box per line.
                var p2 = st
                // A "word" made only of soft hyphens cleans to empty and gets no box.
                while (p2 < pos && cleaned.isNotEmpty()) {
                    val line = lay.getLineForOffset(p2)
                    val segEnd = min(pos, lay.getLineEnd(line))
                    // This guard stops the loop when no progress is possible. Without it, a
                    // zero-length segment would repeat forever.
                    if (segEnd <= p2) break
                    out.add(WordBox(it, st, pos, cleaned, toPoints(p.boxOf(it, p2, segEnd))))
                    p2 = segEnd
                }
            }
        }
        return out
    }

    override fun words(page: Int): List<Book.Word> = wordsOf(page).map { Book.Word(it.text, it.box) }

    /** The selection between two points on the page: every word from the one nearest [a] to the
     *  one nearest [b], as text and as highlight rectangles in points. Null on a page without words. */
    override fun select(page: Int, a: PointF, b: PointF): Book.Selection? {
        val ws = wordsOf(page)
        if (ws.isEmpty()) return null
        // For example, a point 5pt right of and 2pt below a box scores 5 + 2 × 10 = 25. Distances
        // therefore favour words on the same line.
        fun dist(w: WordBox, f: PointF): Float {
            // Zero inside the box; vertical distance weighs ten times the horizontal.
            val dx = max(w.box.left - f.x, max(0f, f.x - w.box.right))
            val dy = max(w.box.top - f.y, max(0f, f.y - w.box.bottom))
            return dx + dy * 10f
        }
        // ws is never empty here. On ties, minBy picks the earliest word.
        val i = ws.indices.minBy { dist(ws[it], a) }
        val j = ws.indices.minBy { dist(ws[it], b) }
        // The range is the same whichever of a and b comes first in reading order.
        val range = ws.subList(min(i, j), max(i, j) + 1)
        val p = ensure()
        // Highlight boxes are collected per item: each new item flushes the previous item's run.
        // Segments of a word already covered by the run add no further text.
        val quads = ArrayList<RectF>()
        val sb = StringBuilder()
        var runItem: Paginator.Item? = null; var segA = 0; var segB = 0
        fun flushQuads() {
            runItem?.let { for (r in p.boxesOf(it, segA, segB)) quads.add(toPoints(r)) }
        }
        for (w in range) {
            // Items are compared by identity, not equality.
            if (w.item !== runItem) {
                flushQuads(); runItem = w.item; segA = w.st; segB = w.en
                if (sb.isNotEmpty()) sb.append('\n')   // newline between items
                sb.append(w.text)
            } else if (w.st >= segB) {
                sb.append(' ').append(w.text); segB = w.en
            }
        }
        flushQuads()
        return Book.Selection(sb.toString(), quads)
    }

    /** The page's text: each item's shown lines, '\n' between items, soft hyphens removed. */
    override fun text(page: Int): String {
        val pg = ensure().pages.getOrNull(page) ?: return ""
        val sb = StringBuilder()
        for (it in pg.items) {
            val lay = it.layout ?: continue
            if (sb.isNotEmpty()) sb.append('\n')
            sb.append(it.text!!.subSequence(lay.getLineStart(it.firstLine), lay.getLineEnd(it.lastLine)))
        }
        return sb.toString().filter { it != SOFT_HYPHEN }
    }

    /** The page's text items joined into one string, with each item's start in that string
     *  and the raw-char offset in its layout that start corresponds to. */
    private class Joined(val text: String, val items: List<Paginator.Item>,
                         val starts: IntArray, val itemStarts: IntArray)

    /** Joins the shown lines of the page's text items, one ' ' between items. */
    private fun joined(pg: Paginator.Page): Joined {
        val sb = StringBuilder(); val items = ArrayList<Paginator.Item>()
        val starts = ArrayList<Int>(); val itemStarts = ArrayList<Int>()
        for (it in pg.items) {
            val lay = it.layout ?: continue
            val st = lay.getLineStart(it.firstLine); val en = lay.getLineEnd(it.lastLine)
            // The single space between items lets a query match across the boundary between two
            // items.
            if (sb.isNotEmpty()) sb.append(' ')
            items.add(it); starts.add(sb.length); itemStarts.add(st)
            sb.append(it.text!!.subSequence(st, en))
        }
        return Joined(sb.toString(), items, starts.toIntArray(), itemStarts.toIntArray())
    }

    override fun search(page: Int, needle: String): List<RectF> {
        // Normalize the query: no soft hyphens, trimmed, whitespace runs collapsed, lower case.
        val q = needle.filter { it != SOFT_HYPHEN }.trim().replace("\\s+".toRegex(), " ").lowercase()
        if (q.isEmpty()) return emptyList()
        val p = ensure()
        val pg = p.pages.getOrNull(page) ?: return emptyList()
        val j = joined(pg)
        // Normalize the page text the same way, remembering each kept char's index in the joined text.
        val mapped = StringBuilder(); val mapIdx = ArrayList<Int>(); var ws = false
        for (i in j.text.indices) {
            val c = j.text[i]
            if (c == SOFT_HYPHEN) continue
            // A whitespace run becomes one space mapped to its first char, and leading whitespace
            // is dropped. This keeps mapped in step with the normalized query.
            if (c.isWhitespace()) { if (!ws && mapped.isNotEmpty()) { mapped.append(' '); mapIdx.add(i) }; ws = true }
            else { mapped.append(c.lowercaseChar()); mapIdx.add(i); ws = false }
        }
        val out = ArrayList<RectF>()
        var idx = mapped.indexOf(q)
        while (idx >= 0) {
            // rawEnd is exclusive. For example, a two-char hit whose chars sit at joined indexes
            // 10 and 12, with a soft hyphen at 11, spans 10 until 13.
            val rawStart = mapIdx[idx]; val rawEnd = mapIdx[idx + q.length - 1] + 1
            val quads = ArrayList<RectF>()
            for (k in j.items.indices) {
                // The item's span in the joined text, taken from its own layout range.
                val st = j.starts[k]
                val en = st + (j.items[k].layout!!.getLineEnd(j.items[k].lastLine) - j.itemStarts[k])
                val a = max(rawStart, st); val b = min(rawEnd, en)
                // Converts the hit's overlap with this item from joined-text indexes back to raw
                // offsets in the item's layout.
                if (b > a) quads.addAll(p.boxesOf(j.items[k], j.itemStarts[k] + (a - st), j.itemStarts[k] + (b - st)))
            }
            // One rectangle per hit: the union of its boxes.
            if (quads.isNotEmpty()) out.add(union(quads))
            // Searching again from idx + 1 also reports overlapping hits, so "aa" in "aaa" is
            // found twice.
            idx = mapped.indexOf(q, idx + 1)
        }
        return out
    }

    private fun union(rs: List<RectF>): RectF {
        val r = RectF(); var first = true
        for (q in rs) { val pq = toPoints(q); if (first) { r.set(pq); first = false } else r.union(pq) }
        return r
    }

    /** The page a chapter position lives on in the current pagination. */
    private fun pageOf(chapter: Int, offset: Int): Int {
        // Packs the position the same way as tokenFor, so it can be looked up with pageFor.
        return pageFor((chapter.toLong() shl 32) or (offset.toLong() and 0xFFFFFFFFL))
    }

    /** First page whose chapter is at or after [chapter]; the last page when there is none. */
    private fun firstPageOf(chapter: Int): Int {
        val ps = ensure().pages
        var lo = 0; var hi = ps.size
        while (lo < hi) { val mid = (lo + hi) ushr 1; if (ps[mid].chapter >= chapter) hi = mid else lo = mid + 1 }
        return if (lo < ps.size) lo else ps.size - 1
    }

    /** Page of an internal link or TOC target. The fragment is looked up among the paginator's
     *  anchors, as given and percent-decoded; without a fragment or a known anchor the target is
     *  the first page of its chapter. */
    private fun pageOfTarget(t: Target.Internal): Int {
        val p = ensure()
        val frag = t.fragment ?: return firstPageOf(t.chapter)
        // Anchors are keyed as chapter, '#', then the fragment. A fragment such as "sec%201" is
        // also tried as "sec 1".
        val anchor = p.anchors[t.chapter.toString() + "#" + frag]
            ?: p.anchors[t.chapter.toString() + "#" + ZipPaths.percentDecode(frag)]
            ?: return firstPageOf(t.chapter)
        val page = pageOf(anchor.chapter, anchor.offset)
        // pageFor returns the last page at or before the anchor. If that page belongs to another
        // chapter, the anchor's chapter has no page there yet, so the target falls back to the
        // chapter's first page.
        if (p.pages[page].chapter != anchor.chapter) return firstPageOf(anchor.chapter)
        // When the found page shows nothing from the anchor on, the target starts on the next page.
        val owner = page + 1
        if (owner < p.pages.size && !shownFrom(p.pages[page], anchor.chapter, anchor.offset))
            return owner
        return page
    }

    /** Whether [pg] shows content of another chapter, or non-blank content of [chapter] at or
     *  after [offset]. */
    private fun shownFrom(pg: Paginator.Page, chapter: Int, offset: Int): Boolean {
        for (it in pg.items) {
            if (it.chapter != chapter) return true
            if (it.charEnd <= offset) continue           // ends before the offset
            val lay = it.layout ?: return true           // a non-text item
            // Text before offset is skipped, counted from the item's first shown line. Items that
            // start after offset are checked in full.
            if (it.text!!.subSequence(lay.getLineStart(it.firstLine) + (offset - it.charStart).coerceAtLeast(0),
                                      lay.getLineEnd(it.lastLine)).isNotBlank()) return true
        }
        return false
    }

    /** The book's table of contents with pages resolved against the current pagination. */
    override fun toc(): List<Book.TocEntry> =
        doc.toc.map {
            // -1 when the entry has no target.
            val page = it.target?.let(::pageOfTarget) ?: -1
            Book.TocEntry(it.title, page, it.depth)
        }

    /**
     * The links shown on a page: for each [Paginator.LinkSpan] within an item's shown lines, one
     * hit per box from [Paginator.boxesOf], in points. External targets carry their url and page
     * -1; internal ones the page they lead to and no url.
     */
    override fun links(page: Int): List<Book.LinkHit> {
        val p = ensure()
        val pg = p.pages.getOrNull(page) ?: return emptyList()
        val out = ArrayList<Book.LinkHit>()
        for (it in pg.items) {
            val lay = it.layout ?: continue
            val sp = it.text as? Spanned ?: continue
            val lo = lay.getLineStart(it.firstLine); val hi = lay.getLineEnd(it.lastLine)
            for (span in sp.getSpans(lo, hi, Paginator.LinkSpan::class.java)) {
                // The link is clipped to the shown lines, so a link split across pages yields hits
                // only for its part on this page.
                val a = max(lo, sp.getSpanStart(span)); val b = min(hi, sp.getSpanEnd(span))
                if (b <= a) continue
                for (r in p.boxesOf(it, a, b)) {
                    // Each box becomes its own hit, so a link wrapped over lines has one rectangle
                    // per line.
                    when (val t = span.target) {
                        is Target.External -> out.add(Book.LinkHit(toPoints(r), -1, t.url))
                        is Target.Internal -> out.add(Book.LinkHit(toPoints(r), pageOfTarget(t), null))
                    }
                }
            }
        }
        return out
    }

    override fun close() { paginator?.close(); paginator = null }

    /** Reflowed pages have no separate content box. */
    override fun contentBox(page: Int): RectF? = null

    /** A rendered preview page and its image rectangles in pixels. */
    class Preview(val bitmap: Bitmap, val pictures: List<RectF>)

    private companion object {
        /** Soft hyphen. */
        const val SOFT_HYPHEN = '\u00AD'
    }
}
