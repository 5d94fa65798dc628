package com.dorlarex.reader.engine.layout

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.LeadingMarginSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StrikethroughSpan
import android.text.style.SubscriptSpan
import android.text.style.SuperscriptSpan
import android.text.style.TypefaceSpan
import android.text.style.UnderlineSpan
import kotlin.math.roundToInt

import com.dorlarex.reader.data.Typography
import com.dorlarex.reader.engine.epub.ZipPaths
import com.dorlarex.reader.engine.model.Align
import com.dorlarex.reader.engine.model.Block
import com.dorlarex.reader.engine.model.Contents
import com.dorlarex.reader.engine.model.Doc
import com.dorlarex.reader.engine.model.Mark
import com.dorlarex.reader.engine.model.Target

/**
 * Splits a document's chapters into pages. Flowing text is cut at line
 * boundaries. Also records, for every id, the chapter and character
 * offset where it lands.
 */
class Paginator(
    private val doc: Doc,
    private val t: Typography,
    /** Window size in pixels; the page inset comes off the typography. */
    private val widthPx: Int,
    private val heightPx: Int,
    private val ppp: Float,
    private val faces: Faces,
    /** Lay out only this chapter; negative lays out every chapter. */
    private val only: Int = -1,
) {
    class Page(val chapter: Int, val items: List<Item>) {
        /** Character offset of this page's first item within its chapter. */
        val startOffset: Int get() = items.firstOrNull()?.charStart ?: 0
    }

    /** One page's worth of one block. */
    class Item(
        val chapter: Int,
        /** Where the block sits in the chapter, so a draw can reach back at it. */
        val block: Int,
        val layout: StaticLayout?,
        val firstLine: Int,
        val lastLine: Int,
        val y: Float,
        val x: Float,
        /** Kept so a block split across pages can be laid afresh for the overlap. */
        val text: CharSequence?,
        /** Character offsets within the chapter. */
        val charStart: Int,
        val charEnd: Int,
        /** Image href and its rect on the page; null for text. */
        val image: String? = null,
        val imageRect: RectF? = null,
    ) {
        val top: Float get() = y
        /**
         * Text items always have a layout, and image items always have an imageRect.
         */
        val bottom: Float get() = layout?.let { y + (it.getLineBottom(lastLine) - it.getLineTop(firstLine)) }
            ?: imageRect!!.bottom
    }

    val pages = ArrayList<Page>()

    /** Where each id lands, keyed "chapter#id". */
    val anchors = HashMap<String, Anchor>()

    /** Marks grouped by chapter and block. */
    private val marks = LinkedHashMap<Pair<Int, Int>, MutableList<Mark>>()

    class Anchor(val chapter: Int, val offset: Int)

    private val pageWidth: Int
    private val pageHeight: Int
    private val marginX: Float
    private val marginY: Float
    private val em: Float // font size in pixels
    private val naturalCache = HashMap<Typeface, Float>()
    /** Blocks, as chapter shl 32 or block, that start a new page. */
    private val opens: Set<Long>
    /** Loosely spaced copies of paragraph layouts, used to draw overhanging lines. */
    private val looseCopies = object : LinkedHashMap<StaticLayout, StaticLayout>(8, 0.75f, true) {
        // Keeps at most four loose copies, dropping the least recently used.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<StaticLayout, StaticLayout>?) = size > 4
    }

    /** Decoded figures by href, in access order. */
    private val imageCache = LinkedHashMap<String, Bitmap?>(16, 0.75f, true)

    /** Bound, in bytes, on what the picture cache may hold. */
    internal var pictureBudget: Long = PICTURE_BUDGET

    init {
        for (mark in doc.marks) marks.getOrPut(mark.chapter to mark.block) { ArrayList() }.add(mark)
        // The margin is rounded before doubling. For example, marginH 16 at ppp 2.5 gives 40 px a
        // side, so a 1080 px window leaves 1000.
        pageWidth = widthPx - t.marginH.let { (it * ppp).roundToInt() } * 2
        pageHeight = heightPx - t.marginV.let { (it * ppp).roundToInt() } * 2
        marginX = t.marginH * ppp
        marginY = t.marginV * ppp
        em = t.fontSize * ppp
        opens = chapterOpenings()
    }

    /** A hidden paragraph, or a blank one without a bullet: it shows
     *  nothing of its own. */
    private fun leadIn(b: Block): Boolean =
        (b as? Block.Paragraph)?.let { p ->
            p.style.hidden || p.style.bullet == null && p.text.isNullOrBlank()
        } ?: false

    /** Whether an item's lines hold any visible text; images always do. */
    private fun shows(it: Item): Boolean {
        val layout = it.layout ?: return true
        return !it.text!!.subSequence(layout.getLineStart(it.firstLine), layout.getLineEnd(it.lastLine)).isBlank()
    }

    /** Blocks where a table-of-contents entry lands past the start of its
     *  chapter, backed over the lead-ins before them; each starts a page. */
    private fun chapterOpenings(): Set<Long> {
        // Entries with a fragment that open a page of their own.
        val openers = doc.toc.filter { it.target?.fragment != null && Contents.opensPage(it) }
        if (openers.isEmpty()) return emptySet()
        val chapters = openers.mapTo(HashSet()) { it.target!!.chapter }
        // Where each id sits: its block, and whether only blank text
        // comes before it in that block.
        val landings = HashMap<String, Pair<Int, Boolean>>()
        for (ch in chapters) {
            val blocks = doc.chapters.getOrNull(ch)?.blocks ?: continue
            blocks.forEachIndexed { i, b ->
                b.id?.let { landings["$ch#$it"] = i to true }
                val p = b as? Block.Paragraph ?: return@forEachIndexed
                var fresh = true
                for (r in p.runs) {
                    r.id?.let { landings["$ch#$it"] = i to fresh }
                    // A run's id is recorded before its own text is checked, so text in that run
                    // does not count against it.
                    if (r.text.isNotBlank()) fresh = false
                }
            }
        }
        // Marks land at a character; only blank text before it counts the same way.
        for (mark in doc.marks) {
            if (mark.chapter !in chapters) continue
            val text = (doc.chapters.getOrNull(mark.chapter)?.blocks?.getOrNull(mark.block) as? Block.Paragraph)
                ?.text.orEmpty()
            // A mark whose block is not a paragraph has empty text, so it counts as landing at the
            // block start.
            landings["${mark.chapter}#${mark.id}"] = mark.block to text.take(mark.char).isBlank()
        }
        val out = HashSet<Long>()
        for (entry in openers) {
            val target = entry.target!!
            val fragment = target.fragment!!
            // The fragment may also be stored percent-decoded.
            val (block, fresh) = landings["${target.chapter}#$fragment"]
                ?: landings["${target.chapter}#${ZipPaths.percentDecode(fragment)}"]
                ?: continue
            // Visible text before the id in its block means the entry lands mid-paragraph, so no
            // page is opened.
            if (!fresh) continue
            val blocks = doc.chapters[target.chapter].blocks

            // Back over the lead-ins just before the landing block.
            var held = block
            while (held > 0 && leadIn(blocks[held - 1])) held--
            // Only when something comes before it and something from the landing on shows.
            if (held > 0 && blocks.drop(block).any { !leadIn(it) })
                out.add((target.chapter.toLong() shl 32) or held.toLong())
        }
        return out
    }

    /** Marks a linked run; drawn underlined. */
    class LinkSpan(val target: Target) : CharacterStyle() {
        override fun updateDrawState(tp: TextPaint) { tp.isUnderlineText = true }
    }

    fun run(): Paginator {
        for ((ci, chapter) in doc.chapters.withIndex()) {
            if (only >= 0 && ci != only) continue
            // offset is shared with spanned and registerIds, which read it before it moves past
            // the block. It restarts at 0 for each chapter.
            offset = 0
            var current = ArrayList<Item>()
            var y = 0f
            var lastGap = 0f

            fun flush() {
                if (current.isNotEmpty()) {
                    pages.add(Page(ci, current))
                    current = ArrayList()
                }
                y = 0f
                lastGap = 0f
            }

            for ((bi, block) in chapter.blocks.withIndex()) {
                // A block that a contents entry opens on starts a fresh
                // page once the current one shows something.
                if (y > 0 && opens.isNotEmpty() && (ci.toLong() shl 32 or bi.toLong()) in opens &&
                    current.any { shows(it) }) flush()
                block.id?.let { anchors["$ci#$it"] = Anchor(ci, offset) }
                // Marks in a shown paragraph count past the bullet and its space.
                if (marks.isNotEmpty())
                    marks[ci to bi]?.let { ms ->
                        val p = (block as? Block.Paragraph)?.takeIf { !it.style.hidden }
                        // The bullet text and the space appended after it in spanned come before
                        // run text. For example, a one-character bullet shifts marks by 2.
                        val inserted = p?.style?.bullet?.length?.let { it + 1 } ?: 0
                        for (m in ms)
                            // Marks in hidden or non-paragraph blocks land on the block's start.
                            anchors["$ci#${m.id}"] = Anchor(ci, offset + if (p != null) m.char + inserted else 0)
                    }
                when (block) {
                    is Block.PageBreak -> flush()

                    is Block.Rule -> {
                        y += em
                        lastGap = 0f
                    }

                    is Block.Image -> {
                        if (block.style.hidden) continue
                        val r = imageRect(block) ?: continue
                        if (y > 0 && y + r.height() > pageHeight) flush()
                        val x = marginX + (pageWidth - r.width()) / 2f
                        val rect = RectF(x, marginY + y, x + r.width(), marginY + y + r.height())
                        current.add(Item(ci, bi, null, 0, 0, rect.top, rect.left, null, offset, offset + 1, block.href, rect))
                        // An image counts as one character. Rules and page breaks count none.
                        offset += 1
                        y += r.height() + em * 0.5f
                        lastGap = 0f
                    }

                    is Block.Paragraph -> {
                        // Hidden text registers its ids but adds nothing to offset.
                        if (block.style.hidden) { registerIds(ci, block); continue }
                        if (block.style.pageBreakBefore && y > 0) flush()
                        val text = spanned(ci, block)
                        // A lead-in low on a page that shows nothing yet is skipped.
                        if (leadIn(block) && y >= pageHeight / 3f &&
                            current.none { shows(it) }
                        ) { offset += text.length + 1; continue }
                        val layout = layoutOf(text, block)
                        val head = (if (block.style.heading > 0) maxOf(block.style.marginTop, 1f) else block.style.marginTop) * em
                        val tail = (if (block.style.marginBottom > 0 || block.style.heading > 0) block.style.marginBottom else t.paragraphSpacing) * em
                        // Margins collapse: only the part of head beyond the previous tail is
                        // added. For example, head 1.5 em after tail 1 em adds 0.5 em. At the top
                        // of a page no head margin is added.
                        if (y > 0) y += maxOf(0f, head - lastGap)
                        val n = layout.lineCount
                        var line = 0
                        while (line < n) {
                            val free = pageHeight - y
                            // Greedy: advance while the next line still fits.
                            var end = line
                            while (end + 1 < n && layout.getLineBottom(end + 1) - layout.getLineTop(line) <= free) end++
                            val fits = layout.getLineBottom(end) - layout.getLineTop(line) <= free
                            // On an empty page (y == 0) the run is taken even if it overflows, so
                            // a line taller than the page still gets placed.
                            val take = if (!fits && y > 0) {
                                flush(); continue
                            } else end
                            // Orphan control: don't strand a lone first or last line.
                            val remaining = n - (take + 1)
                            val endLine = when {
                                remaining == 1 && take > line -> take - 1
                                else -> take
                            }
                            // Lines go to the next page only when this page would get just the
                            // paragraph's first line while more lines follow. The y > 0 test means
                            // a retry on a fresh page always places something, so the loop cannot
                            // spin.
                            val stranded = take + 1 < n && endLine == line && n > 1 && y > 0
                            if (stranded) { flush(); continue }
                            // A heading at the bottom of a near-full page moves on.
                            if (block.style.heading > 0 && take + 1 >= n && y > 0 &&
                                pageHeight - (y + layout.getLineBottom(endLine) - layout.getLineTop(line)) < 2 * em * t.lineHeight
                            ) { flush(); continue }

                            val charStart = layout.getLineStart(line)
                            val charEnd = layout.getLineEnd(endLine)
                            current.add(Item(ci, bi, layout, line, endLine, marginY + y, marginX, text, offset + charStart, offset + charEnd))
                            y += layout.getLineBottom(endLine) - layout.getLineTop(line)
                            line = endLine + 1
                            if (line < n) flush()
                        }
                        y += tail
                        lastGap = tail
                        // The paragraph's text length here includes the bullet and its space, or
                        // the single space added for an empty paragraph.
                        offset += text.length + 1 // the paragraph break counts
                    }
                }
            }
            flush()
        }
        // There is always at least one page, even for an empty document.
        if (pages.isEmpty()) pages.add(Page(maxOf(only, 0), emptyList()))
        return this
    }

    private var offset = 0

    private fun registerIds(ci: Int, p: Block.Paragraph) {
        var o = offset
        for (r in p.runs) {
            r.id?.let { anchors["$ci#$it"] = Anchor(ci, o) }
            o += r.text.length
        }
    }

    /** Run text as a styled Spanned. Bold/italic are selected by swapping
     *  the typeface, never by applying StyleSpan's fake-bold. */
    private fun spanned(ci: Int, p: Block.Paragraph): Spanned {
        val sb = SpannableStringBuilder()
        p.style.bullet?.let { sb.append(it).append(' ') }
        for (r in p.runs) {
            r.id?.let { anchors["$ci#$it"] = Anchor(ci, offset + sb.length) }
            val start = sb.length
            sb.append(r.text)
            val end = sb.length
            if (end == start) continue
            // The run's own size stands when publisher styles are on or
            // when it sets one; otherwise heading sizes apply.
            val keep = t.publisherStyles || r.style.size != 1f
            val family = r.style.family
            // A run in a heading of level 1 to 4 without its own size is bold.
            val bold = r.style.bold || (!keep && p.style.heading in 1..4)
            val tf = faces.of(family, bold, r.style.italic, r.style.mono || p.style.pre)
            sb.setSpan(TypefaceSpan(tf), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // For example, a level-2 heading run without its own size that is superscript gets 1.4
            // × 0.75 = 1.05.
            val ratio = (if (keep) r.style.size else 1f) *
                (if (!keep) headingSize(p.style.heading) else 1f) *
                (if (r.style.superscript || r.style.subscript) 0.75f else 1f)
            if (ratio != 1f) sb.setSpan(RelativeSizeSpan(ratio), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (r.style.underline) sb.setSpan(UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (r.style.strike) sb.setSpan(StrikethroughSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (r.style.superscript) sb.setSpan(SuperscriptSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (r.style.subscript) sb.setSpan(SubscriptSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            r.link?.let { sb.setSpan(LinkSpan(it), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
        }
        // An empty paragraph gets one space so the layout still has a line.
        if (sb.isEmpty()) sb.append(" ")
        val indent = (p.style.indent * em).roundToInt()
        val quote = if (p.style.quote) (em * 1.5f).roundToInt() else 0
        val bullet = if (p.style.bullet != null) (em * 1.5f).roundToInt() else 0
        if (indent > 0 || quote > 0 || bullet > 0) {
            // The first line is indented by indent plus quote plus bullet, and the rest by quote
            // plus bullet. For example, with em 40 and a bullet, indent 1 gives 100 px, then 60
            // px.
            sb.setSpan(LeadingMarginSpan.Standard(indent + quote + bullet, quote + bullet), 0, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return sb
    }

    private fun layoutOf(text: Spanned, p: Block.Paragraph, apart: Float? = null): StaticLayout {
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = em
            typeface = faces.of(null, false, false, p.style.pre)
            color = Color.BLACK
        }
        val justify = (p.style.align ?: readerAlign(t)) == Align.JUSTIFY && !p.style.pre
        val align = when (p.style.align ?: readerAlign(t)) {
            Align.CENTER -> Layout.Alignment.ALIGN_CENTER
            Align.END -> Layout.Alignment.ALIGN_OPPOSITE
            else -> Layout.Alignment.ALIGN_NORMAL
        }
        // With the leading margin also taking quote from the left, a quote's text area is
        // pageWidth minus twice the quote inset.
        val quoteInset = if (p.style.quote) (em * 1.5f).roundToInt() else 0
        val natural = naturalLineHeight(paint)
        // The width is kept at least 1 when margins and the quote inset use up the page.
        return StaticLayout.Builder.obtain(text, 0, text.length, paint, (pageWidth - quoteInset).coerceAtLeast(1))
            .setAlignment(align)
            .setLineSpacing(apart ?: ((t.lineHeight * em) - natural), 1f)
            .setIncludePad(false)
            .setUseLineSpacingFromFallbacks(false)
            .setHyphenationFrequency(if (t.hyphenate && !p.style.pre) Layout.HYPHENATION_FREQUENCY_NORMAL else Layout.HYPHENATION_FREQUENCY_NONE)
            .setBreakStrategy(if (p.style.pre) Layout.BREAK_STRATEGY_SIMPLE else Layout.BREAK_STRATEGY_HIGH_QUALITY)
            .setJustificationMode(if (justify) Layout.JUSTIFICATION_MODE_INTER_WORD else Layout.JUSTIFICATION_MODE_NONE)
            .build()
    }

    /** The paint's own line height, which is what line spacing adds to:
     *  the height of a "Hg" probe laid with no extra spacing. */
    private fun naturalLineHeight(paint: TextPaint): Float =
        naturalCache.getOrPut(paint.typeface) {
            // A width of 10000 keeps the two-letter probe from ever wrapping.
            val probe = StaticLayout.Builder.obtain("Hg", 0, 2, paint, 10000)
                .setLineSpacing(0f, 1f).setIncludePad(false)
                .setUseLineSpacingFromFallbacks(false).build()
            (probe.getLineBottom(0) - probe.getLineTop(0)).toFloat()
        }

    private fun readerAlign(t: Typography): Align? = when (t.align) {
        "justify" -> Align.JUSTIFY
        "center" -> Align.CENTER
        "right" -> Align.END
        "left" -> Align.START
        else -> null
    }

    private fun imageRect(img: Block.Image): RectF? {
        var w = img.width; var h = img.height
        if (w <= 0 || h <= 0) {
            val b = doc.resources.read(img.href) ?: return null
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(b, 0, b.size, opts)
            w = opts.outWidth; h = opts.outHeight
            if (w <= 0 || h <= 0) return null
        }
        val maxW = pageWidth.toFloat()
        // Figures are held to 90% of the page height.
        val maxH = pageHeight * 0.9f
        // Scale never exceeds ppp, so each image pixel takes at most one point. For example, a
        // 300×200 image at ppp 2 is at most 600×400.
        val scale = minOf(maxW / w, maxH / h).coerceAtMost(ppp) // at most one image pixel per point
        return RectF(0f, 0f, w * scale, h * scale)
    }

    val pageWidthPx: Int get() = pageWidth
    val pageHeightPx: Int get() = pageHeight

    /** Draws a page's lines and images, then trims the picture cache. */
    fun draw(page: Page, canvas: Canvas) {
        val keep = HashSet<String>()
        for (item in page.items) {
            val layout = item.layout
            if (layout == null) {
                if (item.image != null && item.imageRect != null) {
                    // containsKey tells a cached failed decode (null) apart from an image never
                    // decoded, so a failure is not retried.
                    val bmp = if (imageCache.containsKey(item.image))
                        imageCache[item.image]
                    else decode(item.image, item.imageRect).also { imageCache[item.image] = it }
                    keep.add(item.image) // a page's figures stay
                    bmp?.let { canvas.drawBitmap(it, null, item.imageRect, Paint(Paint.FILTER_BITMAP_FLAG)) }
                }
                continue
            }
            drawLines(item, canvas)
        }
        trimPictures(keep)
    }

    private fun trimPictures(keep: Set<String>) {
        // The cache is in access order, so iteration evicts least recently drawn figures first.
        // Null entries and this page's figures are never removed.
        var total = imageCache.values.sumOf { it?.allocationByteCount?.toLong() ?: 0L }
        val it = imageCache.iterator()
        while (total > pictureBudget && it.hasNext()) {
            val (k, v) = it.next()
            if (v != null && k !in keep) {
                total -= v.allocationByteCount
                v.recycle()
                it.remove()
            }
        }
    }

    private fun drawLines(item: Item, canvas: Canvas) {
        val layout = item.layout!!
        val top = layout.getLineTop(item.firstLine).toFloat()
        val bottom = layout.getLineBottom(item.lastLine).toFloat()
        val first = item.firstLine == 0
        val last = item.lastLine == layout.lineCount - 1
        canvas.save()
        canvas.translate(item.x, item.y - top)
        // A paragraph's own first and last lines get a line's room beyond them.
        canvas.clipRect(-item.x, (if (first) top - reach(layout, item.firstLine) else top),
            (widthPx - item.x), (if (last) bottom + reach(layout, item.lastLine) else bottom))
        layout.draw(canvas)
        canvas.restore()
        // Lines cut at a page edge are continued from a loosely spaced copy.
        if (!first) overhang(item, item.firstLine, canvas, above = true)
        if (!last) overhang(item, item.lastLine, canvas, above = false)
    }

    private fun reach(l: StaticLayout, k: Int) = (l.getLineBottom(k) - l.getLineTop(k)).toFloat()

    /** Draws the loose copy of line k into the line's room above or below
     *  it, under a clip. */
    private fun overhang(item: Item, k: Int, canvas: Canvas, above: Boolean) {
        val layout = item.layout!!
        val loose = loose(item) ?: return
        // Loose and tight must agree on where each line starts and ends.
        if (loose.lineCount != layout.lineCount
            || loose.getLineStart(k) != layout.getLineStart(k)
            || loose.getLineEnd(k) != layout.getLineEnd(k)) return
        // The loose line is drawn on the tight line's baseline.
        val baseline = layout.getLineBaseline(k).toFloat()
        val lower = loose.getLineBaseline(k).toFloat()
        canvas.save()
        // Shifting by (baseline - lower) puts the loose line's baseline on the tight line's
        // baseline.
        canvas.translate(item.x, item.y - layout.getLineTop(item.firstLine) + baseline - lower)
        // The clip is the part of the loose line that the tight grid does
        // not draw in: above or below the tight line's own box.
        val clipTop = if (above) layout.getLineTop(k) - baseline - reach(layout, k)
        else layout.getLineBottom(k) - baseline
        val clipBottom = if (above) layout.getLineTop(k) - baseline
        else layout.getLineBottom(k) - baseline + reach(layout, k)
        // Adding lower turns the baseline-relative clip into the loose layout's coordinates.
        canvas.clipRect(-item.x, clipTop + lower, widthPx - item.x, clipBottom + lower)
        loose.draw(canvas)
        canvas.restore()
    }

    /** The item's paragraph laid again with three times its tallest line
     *  as extra spacing, cached per layout. */
    private fun loose(item: Item): StaticLayout? {
        val layout = item.layout ?: return null
        looseCopies[layout]?.let { return it }
        val paragraph = doc.chapters.getOrNull(item.chapter)?.blocks?.getOrNull(item.block)
            as? Block.Paragraph ?: return null
        val text = item.text as? Spanned ?: return null
        // The extra spacing is three times the tallest line, and the overhang clip is at most one
        // line tall. This keeps neighbouring lines of the loose copy out of the clipped band.
        val natural = (0 until layout.lineCount).maxOf { reach(layout, it) }
        val fresh = layoutOf(text, paragraph, natural * 3f)
        looseCopies[layout] = fresh
        return fresh
    }

    private fun decode(href: String, box: RectF): Bitmap? {
        val bytes = doc.resources.read(href) ?: return null
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        // Largest power-of-two subsampling that still covers the box.
        var sample = 1
        // For example, a 2000×1500 image in a 450×300 box gives sample 4 (500×375). Sample 8 would
        // give 250, which is narrower than 450.
        while (opts.outWidth / (sample * 2) >= box.width() && opts.outHeight / (sample * 2) >= box.height()) sample *= 2
        return try {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
        } catch (t: Throwable) { null }
    }

    fun close() {
        for (b in imageCache.values) b?.recycle()
        imageCache.clear()
        looseCopies.clear()
    }

    /** Box of a character range on one line, in page coordinates. */
    fun boxOf(it: Item, start: Int, end: Int): RectF {
        val l = it.layout!!
        val line = l.getLineForOffset(start)
        val left = l.getPrimaryHorizontal(start)
        val right = when {
            // An end inside this line measures there; an end at or past
            // the line end takes the line's right edge.
            end > start && end <= l.getLineEnd(line) && end < l.text.length
                && l.getLineForOffset(end) == line -> l.getPrimaryHorizontal(end)
            end >= l.getLineEnd(line) -> l.getLineRight(line)
            else -> l.getPrimaryHorizontal(end)
        }
        // Converts layout coordinates to page coordinates, with the item's first line at item.y.
        val dy = it.y - l.getLineTop(it.firstLine)
        return RectF(it.x + minOf(left, right), dy + l.getLineTop(line),
            it.x + maxOf(left, right), dy + l.getLineBottom(line))
    }

    /** Boxes of a character range, one per line it covers. */
    fun boxesOf(it: Item, start: Int, end: Int): List<RectF> {
        val l = it.layout!!
        val rows = ArrayList<RectF>()
        var at = start
        while (at < end) {
            val lineEnd = minOf(end, l.getLineEnd(l.getLineForOffset(at)))
            // Stops if an offset makes no progress.
            if (lineEnd <= at) break
            rows.add(boxOf(it, at, lineEnd))
            at = lineEnd
        }
        return rows
    }

    companion object {
        /** Default cap, in bytes, on decoded pictures kept in the cache. */
        const val PICTURE_BUDGET: Long = 33554432L
    }

    private fun headingSize(h: Int) = when (h) {
        1 -> 1.6f; 2 -> 1.4f; 3 -> 1.2f; 4 -> 1.1f; else -> 1.0f
    }
}
