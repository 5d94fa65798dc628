package com.dorlarex.reader.engine.html

import com.dorlarex.reader.engine.css.ElementRef
import com.dorlarex.reader.engine.css.Stylesheet
import com.dorlarex.reader.engine.css.Values
import com.dorlarex.reader.engine.model.Align
import com.dorlarex.reader.engine.model.Block
import com.dorlarex.reader.engine.model.BlockStyle
import com.dorlarex.reader.engine.model.Run
import com.dorlarex.reader.engine.model.RunStyle
import com.dorlarex.reader.engine.model.Target

/**
 * Walks a parsed document and produces [Block]s.
 *
 * Inline content opens a paragraph sink; any block-level start closes it.
 * Down the tree the frames carry justification, indentation, list position,
 * quote context and white-space handling; an open sink also holds styles,
 * link targets and anchors.
 */
class BlockBuilder(
    sheet: Stylesheet?,
    private val publisherStyles: Boolean,
    private val hrefResolver: (String) -> Target?,
    private val srcResolver: (String) -> String,
) {
    /**
     * A null sheet behaves as a stylesheet with no rules.
     */
    private val sheet = sheet ?: Stylesheet.EMPTY
    private val out = ArrayList<Block>()

    // Anchor ids with no layout box of their own yet. They never open an empty
    // paragraph: once it is known which block they belong to they are put onto it,
    // or as a blockless paragraph carrying only the ids, as the last resort.
    private val pendingIds = ArrayList<String>()
    private var sink: ParagraphSink? = null

    // A list marker waiting for the next emitted paragraph, so that an
    // <li><p>text</p></li> shows its marker on the text.
    private var pendingBullet: String? = null

    // Top margin of a container or an empty element, parked for the block that follows.
    private var pendingTop = 0f

    /** State that flows down the tree; styles resolved once per element. */
    private class Frame(
        val run: RunStyle,
        val link: Target?,
        val align: Align?,
        val indent: Float,
        val quote: Boolean,
        val pre: Boolean,
        val ws: WhiteSpace,
        val markers: Boolean,
        val anonymous: BlockStyle,
        /** ancestors, innermost first */
        val chain: List<ElementRef>,
        /** innermost enclosing list: only li children read it */
        val list: ListState?,
        /** this frame is the text of a <p>, li, td, ...: <img> content-images only belong here */
        val inParagraph: Boolean,
    )

    private class ListState(val ordered: Boolean, var next: Int, val kind: Char)

    fun build(root: Element): List<Block> {
        walkChildren(
            root,
            Frame(
                run = RunStyle.PLAIN,
                link = null,
                align = null,
                indent = 0f,
                quote = false,
                pre = false,
                ws = WhiteSpace.NORMAL,
                markers = true,
                anonymous = BlockStyle.BODY,
                chain = emptyList(),
                list = null,
                inParagraph = false,
            ),
        )
        /**
         * Flushing first means text that ends the document is emitted before the trailing ids.
         */
        flush()
        if (pendingIds.isNotEmpty()) placeholder(pendingIds.toList()) // trailing <a id=.../>
        return out
    }

    // ---------- traversal ----------

    private fun walkChildren(e: Element, frame: Frame) {
        for (node in e.children) {
            when (node) {
                is Text -> {
                    text(node.text, frame)
                }
                is Element -> {
                    element(node, frame)
                }
            }
        }
    }

    private fun text(s: String, frame: Frame) {
        if (sink == null) {
            // whitespace-only text outside a paragraph is dropped under normal white space
            if (frame.ws == WhiteSpace.NORMAL &&
                s.all { it == ' ' || it == '\t' || it == '\n' || it == '\u000C' || it == '\r' }) {
            return
            }
            openSink(frame.anonymous)
        }
        sink!!.text(s, frame.run, frame.link, frame.ws)
    }

    private fun element(el: Element, parent: Frame) {
        val name = el.name
        // Skipped elements return before their id is read, so their anchors are not kept.
        if (name in SKIPPED) return
        if (name == "svg") {
            svgImage(el, parent)
            return
        }
        if (name == PAGE_MARK) {
            pageBreak()
            // The anchor is queued after the break, so it lands on the first block of the new
            // page.
            el.anchor?.let { pendingIds.add(it) } // page-internal link target
            return
        }

        val ref = ElementRef(name, el.id, el.classes)
        val decls =
            if (publisherStyles) sheet.resolve(ref, parent.chain, el.attr("style")) else emptyMap()
        val ownId = el.anchor
        val display = decls["display"]?.trim()?.lowercase()

        if (display == "none") { // the subtree is skipped; its anchors stay reachable
            hidden(ownId, parent)
            return
        }

        val run = ElementStyles.run(name, decls, parent.run, publisherStyles)
        // Precedence: CSS text-align, then the align attribute (only with publisher styles), then
        // <center>, then the inherited value.
        val align =
            decls["text-align"]?.let(Values::align)
                ?: (if (publisherStyles) el.attr("align")?.let(Values::align) else null)
                ?: (if (name == "center") Align.CENTER else null)
                ?: parent.align
        // An unparseable text-indent keeps the inherited indent.
        val indent = decls["text-indent"]?.let { Values.length(it, run.size, Values.WIDTH_EM) } ?: parent.indent

        val margins =
            Pair(
                margin(decls["margin-top"], run.size),
                margin(decls["margin-bottom"], run.size),
            )
        val forcedBreak =
            Pair(
                decls["page-break-before"]?.trim()?.equals("always", ignoreCase = true) == true,
                decls["page-break-after"]?.trim()?.equals("always", ignoreCase = true) == true,
            )

        // Link target: an <a href> replaces whatever was inherited; no href keeps the parent's.
        val href = if (name == "a") el.attr("href") else null
        // An href that the resolver maps to null also keeps the parent's link.
        val link = href?.let(hrefResolver) ?: parent.link
        val quote = parent.quote || name == "blockquote"
        val pre = parent.pre || name == "pre"
        // pre-wrap and break-spaces map to PRE, nowrap to NORMAL. Absent or unknown values
        // inherit, except on <pre>.
        val ws =
            when (decls["white-space"]?.trim()?.lowercase()) {
                "pre" -> WhiteSpace.PRE
                "pre-wrap" -> WhiteSpace.PRE
                "pre-line" -> WhiteSpace.PRE_LINE
                "normal", "nowrap" -> WhiteSpace.NORMAL
                "break-spaces" -> WhiteSpace.PRE
                "inherit" -> parent.ws
                else -> if (name == "pre") WhiteSpace.PRE else parent.ws
            }

        val markers =
            when (decls["list-style-type"]?.trim()?.lowercase()) {
                "none" -> false
                // "inherit" takes the parent's setting
                "inherit" -> parent.markers
                null -> name in LISTS || parent.markers // lists turn markers on, otherwise inherited
                else -> true
            }

        // Innermost first: this element, then its ancestors in the parent's order.
        val chain = ArrayList<ElementRef>(parent.chain.size + 1)
        chain.add(ref)
        chain.addAll(parent.chain)

        // CSS override: `display: block` makes an inline element a paragraph;
        // `display: inline` turns a paragraph or a container into inline content.
        var kind = kindOf(name)
        // Only inline kinds are promoted. Cells, rules, images and breaks ignore display:block.
        if (display == "block" && kind == Kind.INLINE) kind = Kind.PARAGRAPH
        val eff =
            if (display == "inline" && (kind == Kind.PARAGRAPH || kind == Kind.CONTAINER)) {
                Kind.INLINE
            } else {
                kind
            }
        when (eff) {
            Kind.CONTAINER -> {
                endBeforeBlock()
                if (forcedBreak.first) pageBreak()
                if (ownId != null) pendingIds.add(ownId) // taken by the child paragraph, or flushed as a placeholder at the end
                // Nested margins do not add up; the largest wins. Example: a div with 1 inside a
                // section with 2 parks 2.
                pendingTop = maxOf(pendingTop, margins.first) // the top margin goes to the first block inside
                val lst =
                    when (name) {
                        "ol" -> {
                            ListState(
                                ordered = true,
                                next = el.attr("start")?.trim()?.toIntOrNull() ?: 1,
                                kind = el.attr("type")?.trim()?.firstOrNull() ?: '1',
                            )
                        }
                        "ul", "menu", "dir" -> {
                            ListState(ordered = false, next = 1, kind = '.')
                        }
                        else -> {
                            // Other containers pass the enclosing list down, so an li inside a div
                            // inside an ol still counts.
                            parent.list
                        }
                    }
                val containerAnon =
                    BlockStyle(
                        align = align,
                        indent = indent,
                        quote = quote,
                        pre = pre,
                    )
                // The size is recorded so the bottom margin is applied only when the container
                // emitted a block.
                val before = out.size
                walkChildren(
                    el,
                    Frame(
                        run,
                        link,
                        align,
                        indent,
                        quote,
                        pre,
                        ws,
                        markers,
                        anonymous = containerAnon,
                        chain = chain,
                        list = lst,
                        inParagraph = false,
                    ),
                )
                flush()
                // the container's bottom margin goes onto its last emitted block
                if (margins.second > 0f && out.size > before) bumpBottom(margins.second)
                if (forcedBreak.second) pageBreak()
            }
            Kind.PARAGRAPH -> {
                endBeforeBlock()
                if (forcedBreak.first) pageBreak()
                // The counter advances even when markers are off, because bullet() runs before
                // takeIf; a later item with markers on keeps its true number.
                val bullet = if (name == "li") bullet(parent.list, el).takeIf { markers } else null
                val ownStyle =
                    BlockStyle(
                        align = align,
                        indent = indent,
                        marginTop = maxOf(margins.first, pendingTop),
                        marginBottom = margins.second,
                        heading = ElementStyles.headingLevel(name),
                        pre = pre,
                        bullet = bullet,
                        quote = quote,
                    )
                // The parked margin is consumed by this one paragraph.
                pendingTop = 0f
                // pending ids come first and the own id last, in document order
                openSink(ownStyle, own = ownId, pre = name == "pre")
                walkChildren(
                    el,
                    Frame(
                        run,
                        link,
                        align,
                        indent,
                        quote,
                        pre,
                        ws,
                        markers,
                        // siblings before/after must not stack their margins
                        anonymous = ownStyle.copy(marginTop = 0f, marginBottom = 0f, bullet = null),
                        chain = chain,
                        list = parent.list,
                        inParagraph = true,
                    ),
                )
                flush()
                pendingBullet = null // a marker not taken inside this element is dropped
                if (forcedBreak.second) pageBreak()
            }
            Kind.CELL -> {
                // cells share the open paragraph, split by a separator so their values
                // do not run together
                val s = sink
                if (s == null) {
                    // The first cell opens the paragraph with the parent's anonymous style, so its
                    // own margins are not applied, and its id becomes the primary id. The
                    // paragraph stays open after the cell; the enclosing row flushes it.
                    openSink(parent.anonymous, own = ownId)
                } else {
                    // Cells after the first get a separator first, then their id as an inline
                    // anchor.
                    s.separator()
                    if (ownId != null) s.anchor(ownId, run, link)
                }
                walkChildren(
                    el,
                    Frame(
                        run,
                        link,
                        align,
                        indent,
                        quote,
                        pre,
                        ws,
                        markers,
                        anonymous = parent.anonymous,
                        chain = chain,
                        list = parent.list,
                        inParagraph = true,
                    ),
                )
            }
            Kind.RULE -> {
                // Any queued anchor id is taken by the rule through blockId.
                flush()
                if (forcedBreak.first) pageBreak()
                out.add(Block.Rule(blockId(ownId)))
                if (forcedBreak.second) pageBreak()
            }
            Kind.IMAGE -> {
                image(el, parent, run, link, align, margins.first, margins.second, forcedBreak.first, forcedBreak.second)
            }
            Kind.BREAK -> {
                // A line break outside an open paragraph is dropped.
                sink?.newline(run, link)
            }
            Kind.INLINE -> {
                if (ownId != null) {
                    // With no open paragraph, the id is queued for the next block.
                    sink?.anchor(ownId, run, link) ?: pendingIds.add(ownId)
                }
                walkChildren(
                    el,
                    Frame(
                        run,
                        link,
                        align,
                        indent,
                        quote,
                        pre,
                        ws,
                        markers,
                        anonymous = parent.anonymous,
                        chain = chain,
                        list = parent.list,
                        // an inline element (span, a ...) does not end the enclosing <p>
                        inParagraph = parent.inParagraph,
                    ),
                )
            }
        }
    }

    // ---------- <img> ----------

    private fun image(
        el: Element,
        parent: Frame,
        run: RunStyle,
        link: Target?,
        align: Align?,
        marginTop: Float,
        marginBottom: Float,
        forcedBreakBefore: Boolean,
        forcedBreakAfter: Boolean,
    ) {
        // Source precedence: src, then xlink:href, then href.
        val href = (el.attr("src") ?: el.attr("xlink:href") ?: el.attr("href"))?.trim()
        val alt = el.attr("alt")?.trim().orEmpty()
        // An image inside text whose alt is one or two letters or digits stands for
        // a glyph and is kept as its alt text.
        val isGlyph = parent.inParagraph && alt.length in 1..2 && alt.all { it.isLetterOrDigit() }
        if (isGlyph) {
            if (sink == null) openSink(parent.anonymous)
            // The image's id stays reachable as an anchor at the glyph's position.
            if (el.id != null) sink!!.anchor(el.id!!, run, link)
            sink!!.text(alt, run, link, WhiteSpace.NORMAL)
            return
        }
        // without a source there is nothing to show
        if (href.isNullOrEmpty()) return

        // an image ends the open paragraph and becomes a block of its own
        flush()
        if (forcedBreakBefore) pageBreak()
        val style =
            BlockStyle(
                align = align,
                marginTop = maxOf(marginTop, pendingTop),
                marginBottom = marginBottom,
                quote = parent.quote,
            )
        pendingTop = 0f
        out.add(
            Block.Image(
                href = srcResolver(href),
                alt = alt,
                width = px(el.attr("width")),
                height = px(el.attr("height")),
                id = blockId(el.id),
                style = style,
            ),
        )
        if (forcedBreakAfter) pageBreak()
    }

    private fun svgImage(el: Element, parent: Frame) {
        // Only the first <image> is used. An svg without one emits nothing, and its id is not
        // queued.
        val img = el.first("image") ?: return
        val href = (img.attr("xlink:href") ?: img.attr("href"))?.trim()
        if (href.isNullOrEmpty()) return
        flush()
        // An svg image takes only the parent's alignment. No margins or forced breaks are read.
        out.add(
            Block.Image(
                href = srcResolver(href),
                alt = "",
                width = px(img.attr("width")),
                height = px(img.attr("height")),
                id = blockId(el.id ?: img.id),
                style = BlockStyle(align = parent.align),
            ),
        )
    }

    // ---------- output ----------

    private fun openSink(style: BlockStyle, own: String? = null, pre: Boolean = false) {
        // queued ids come first in document order: the first becomes the paragraph's
        // id, the rest ride along as anchors
        val order = ArrayList(pendingIds).apply { if (own != null) add(own) }
        pendingIds.clear()
        sink =
            ParagraphSink(
                style.copy(bullet = style.bullet ?: pendingBullet),
                id = order.firstOrNull(),
                dropLeadingNewline = pre,
            )
        pendingBullet = null
        // The first id in order became the primary id. The rest ride along as anchors with plain
        // style and no link.
        for (rest in order.drop(1)) sink!!.anchor(rest, RunStyle.PLAIN, null)
    }

    private fun flush() {
        sink?.build()?.let { out.add(it) }
        sink = null
    }

    /**
     * About to emit a block-level element. An open sink holds either real text
     * (flush it: the two must not merge into one paragraph) or only the anchor ids
     * and the list marker a truly empty element left behind ("<a id=x/><p></p>").
     * Those carry into the next element instead of opening a phantom empty line.
     */
    private fun endBeforeBlock() {
        val s = sink ?: return
        if (s.hasText) {
            flush()
            return
        }
        // The sink is dropped without build(), so an element with no text leaves no empty
        // paragraph behind.
        sink = null
        // The carried ids keep their order, with the former primary id first, so openSink will
        // make it the primary id again.
        pendingIds.addAll(s.ids)
        s.style.bullet?.let { pendingBullet = it }
        pendingTop = maxOf(pendingTop, s.style.marginTop) // the anchor's own margin survives too
    }

    private fun pageBreak() {
        // A text-less open sink hands its ids and marker to the first block after the break.
        endBeforeBlock()
        // no break at the very start and none twice in a row
        if (out.isNotEmpty() && out.last() !is Block.PageBreak) out.add(Block.PageBreak())
    }

    /**
     * The element's own id wins. Otherwise the oldest queued anchor id goes to this block, and any
     * other queued ids wait for the next one.
     */
    private fun blockId(own: String?): String? = own ?: pendingIds.removeFirstOrNull()

    /** Emits the ids as an empty paragraph so that they stay reachable. */
    private fun placeholder(ids: List<String>) {
        // ids must not be empty, because ids[0] becomes the paragraph id. Both callers check this
        // first. The remaining ids become empty runs.
        val runs = ids.drop(1).map { Run("", RunStyle.PLAIN, null, it) }
        out.add(Block.Paragraph(runs, BlockStyle(null, 0f, 0f, 0f, 0, false, null, false, false, true), id = ids[0]))
        // Both callers pass a copy of pendingIds, so clearing here also clears what was just
        // emitted.
        pendingIds.clear()
    }

    /**
     * display:none skips the element's content, but its anchor stays reachable:
     * on the open paragraph, or together with the pending ids as a placeholder
     * paragraph.
     */
    private fun hidden(id: String?, parent: Frame) {
        sink?.let {
            if (id != null) it.anchor(id, parent.run, parent.link)
            return
        }
        // With no open paragraph, a hidden element's id and everything queued are emitted as a
        // placeholder right away.
        val all = ArrayList(pendingIds).apply { if (id != null) add(id) }
        if (all.isEmpty()) return
        pendingIds.clear()
        placeholder(all)
    }

    /** Vertical margin from CSS, clamped to 0..8. */
    private fun margin(value: String?, em: Float): Float = value?.let { Values.length(it, em, Values.WIDTH_EM)?.coerceIn(0f, 8f) } ?: 0f

    /** Raises the bottom margin of the last block to at least [margin]. */
    private fun bumpBottom(margin: Float) {
        // Only paragraphs and images carry a bottom margin. Other blocks are left unchanged.
        when (val last = out.last()) {
            is Block.Paragraph ->
                if (last.style.marginBottom < margin) {
                    out[out.size - 1] = Block.Paragraph(last.runs, last.style.copy(marginBottom = margin), last.id)
                }
            is Block.Image ->
                if (last.style.marginBottom < margin) {
                    out[out.size - 1] =
                        Block.Image(
                            last.href,
                            last.alt,
                            last.width,
                            last.height,
                            last.id,
                            last.style.copy(marginBottom = margin),
                        )
                }
            else -> Unit
        }
    }

    private fun bullet(list: ListState?, el: Element): String {
        // Unordered lists and li outside any list get the bullet character U+2022.
        if (list == null || !list.ordered) return "\u2022"
        // li value="N" overrides the counter
        val n = el.attr("value")?.trim()?.toIntOrNull() ?: list.next
        // A value attribute restarts the count: value="5" gives "5." and the next item "6.".
        list.next = n + 1
        return when (list.kind) {
            'a' -> letter(n).lowercase() + "."
            'A' -> letter(n) + "."
            'i' -> roman(n).lowercase() + "."
            'I' -> roman(n) + "."
            else -> "$n."
        }
    }

    /**
     * Example: 3 gives "C". Numbers outside 1..26 fall back to decimals.
     */
    private fun letter(n: Int): String = if (n in 1..26) (('A' + n - 1)).toString() else n.toString()

    /**
     * Greedy subtraction from the largest value. Example: 1994 gives M, CM, XC, IV, which is
     * "MCMXCIV". Outside 1..3999 the decimal number is returned.
     */
    private fun roman(n: Int): String {
        if (n !in 1..3999) return n.toString()
        val vals = intArrayOf(1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1)
        val syms = arrayOf("M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I")
        val sb = StringBuilder()
        var r = n
        for (i in vals.indices) {
            while (r >= vals[i]) {
                sb.append(syms[i])
                r -= vals[i]
            }
        }
        return sb.toString()
    }

    /**
     * "120px" gives 120, "12.7" gives 12, "50%" gives 0, and negatives become 0. An absent or
     * unparseable value gives 0.
     */
    private fun px(value: String?): Int =
        value?.trim()?.lowercase()?.let { v ->
            if (v.endsWith("%")) return 0
            v.removeSuffix("px").trim().toFloatOrNull()?.toInt()?.coerceAtLeast(0)
        } ?: 0

    private enum class Kind { CONTAINER, PARAGRAPH, CELL, RULE, IMAGE, BREAK, INLINE }

    private fun kindOf(name: String): Kind =
        when (name) {
            in CONTAINERS -> Kind.CONTAINER
            in PARAGRAPHS -> Kind.PARAGRAPH
            "td", "th" -> Kind.CELL
            "hr" -> Kind.RULE
            "img" -> Kind.IMAGE
            "br" -> Kind.BREAK
            else -> Kind.INLINE
        }

    companion object {
        const val PAGE_MARK = "mbp:pagebreak"

        val SKIPPED =
            setOf(
                "script", "style", "head", "title", "meta", "link", "base",
                "template", "noscript", "iframe", "object", "audio", "video",
        )

        val CONTAINERS =
            setOf(
                "html",
                "body",
                "div",
                "section",
                "article",
                "aside",
                "header",
                "footer",
                "main",
                "nav",
                "figure",
                "center",
                "dl",
                "details",
                "dialog",
                "form",
                "fieldset",
                "table",
                "thead",
                "tbody",
                "tfoot",
                "colgroup",
                "ul",
                "ol",
                "menu",
                "dir",
                "blockquote",
                "hgroup",
        )

        val PARAGRAPHS =
            setOf(
                "p", "h1", "h2", "h3", "h4", "h5", "h6",
                "li", "dd", "dt", "figcaption", "caption",
                "pre", "address", "summary", "tr", "legend",
        )

        val LISTS = setOf("ul", "ol", "menu", "dir")

    }
}
