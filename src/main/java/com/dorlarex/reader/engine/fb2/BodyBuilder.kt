/*
 * Turns a stream of FB2-style element start, element end and text events into a flat list of
 * paragraph and image blocks, plus a table of contents built from section titles. Callers feed
 * start, text and end in document order, then call finish once to flush the open paragraph and any
 * pending anchor. State set in start governs how later text is styled until the matching end: the
 * element stack, section depth, quote/epigraph/poem counters, and the style and link frames. Text
 * collects in an open Para, which close turns into a Block.Paragraph; images met inside that
 * paragraph are emitted right after it.
 */
package com.dorlarex.reader.engine.fb2

import com.dorlarex.reader.engine.model.Align
import com.dorlarex.reader.engine.model.Block
import com.dorlarex.reader.engine.model.BlockStyle
import com.dorlarex.reader.engine.model.Run
import com.dorlarex.reader.engine.model.RunStyle
import com.dorlarex.reader.engine.model.Target
import com.dorlarex.reader.engine.model.TocEntry

/**
 * Builds the body's [blocks] plus a nested [toc] from element start/end and
 * text events. Text runs of one block are collected in [Para].
 */
class BodyBuilder {
    /**
     * Output blocks in document order; only close, image, end of a section and finish append to
     * it.
     */
    val blocks = ArrayList<Block>()
    val toc = ArrayList<TocEntry>()

    /**
     * Names of open elements; the name is pushed before the switch below, so parent() sees the
     * element enclosing the current one.
     */
    private val stack = ArrayList<String>()
    private var depth = 0              // nested <section> depth for TOC levels
    /**
     * Counts every section ever opened and is never decremented, so generated ids stay unique: the
     * third section without an id gets "fb2-section-3".
     */
    private var sections = 0
    /**
     * One id per open section; the top entry is the fragment used by that section's TOC entry.
     */
    private val sectionIds = ArrayList<String>()
    /**
     * Section or image id still waiting for a block to carry it; close, image and end of a section
     * consume it.
     */
    private var pendingId: String? = null
    private var pendingGap = 0f        // vertical space added before the next block

    private var para: Para? = null     // open block being built from text events

    // <title> capture for the TOC entry of the enclosing section
    private val titleText = StringBuilder()
    /**
     * Also switches blockStyle to heading or centred styling and baseStyle to bold while a title
     * is open.
     */
    private var titleFor: String? = null        // parent element of the open <title>, or null

    // inline style/link frames
    private val styles = arrayListOf(RunStyle.PLAIN)
    /**
     * Parallel to styles, one frame per pushed inline element; pop never removes the base frame.
     */
    private val links = arrayListOf<Target?>(null)

    private val WS = Regex("\\s+")

    fun start(name: String, id: String?, href: String?, alt: String?) {
        stack.add(name)
        when (name) {
            "section" -> {
                depth++; sections++
                val sid = if (id.isNullOrBlank()) "fb2-section-$sections" else id
                sectionIds.add(sid)
                pendingId = sid
            }
            "title" -> {
                // title paragraphs belong to the enclosing element
                titleFor = parent()
                titleText.setLength(0)
            }
            "p", "v", "subtitle", "text-author", "date", "tr" -> {
                // Finishes any open block first, so a new block element never nests its text
                // inside the previous one.
                close()
                para = Para(blockStyle(name), id)
            }
            "empty-line" -> {
                // Ignored inside an open paragraph; between blocks each one adds 1f to the next
                // block's top margin.
                if (para == null) pendingGap += 1f     // blank-line spacer between blocks
            }
            "image" -> image(href, alt, id)
            "epigraph" -> { quote++; epigraph++ }
            "cite" -> quote++
            "annotation" -> quote++
            "poem" -> { poem++; stanzas = 0 }
            "stanza" -> if (++stanzas > 1) pendingGap += 1f   // gap between stanzas
            "td", "th" -> if (para != null && !para!!.empty) { likeSpace() }   // table cell gap
        }
        // inline style/link frames
        when (name) {
            "emphasis" -> push(name, href)
            "style" -> push(name, href)
            "strong" -> push(name, href)
            "strikethrough" -> push(name, href)
            "sub" -> push(name, href)
            "sup" -> push(name, href)
            "code" -> push(name, href)
            "a" -> push(name, href)
            "th" -> push(name, null)     // header cells render bold
        }
    }

    fun end(name: String) {
        when (name) {
            "title" -> {
                close()
                // Collapses all whitespace, so "  Chapter\n One " becomes "Chapter One".
                val t = titleText.toString().split(WS).filter { it.isNotEmpty() }.joinToString(" ")
                if (titleFor == "section" && t.isNotEmpty()) {
                    val fragment = sectionIds.lastOrNull()
                    // The TOC level is depth minus one: a top-level section (depth 1) gives level
                    // 0.
                    toc.add(TocEntry(t, Target.Internal(0, fragment), (depth - 1).coerceAtLeast(0)))
                }
                titleFor = null
            }
            "section" -> {
                // An id-anchor on an empty section still needs a jump target,
                // so emit an empty paragraph carrying the id.
                pendingId?.let {
                    blocks.add(Block.Paragraph(emptyList(), BlockStyle.BODY, id = it))
                    pendingId = null
                }
                // Runs after the anchor check so depth still matches the closing section.
                depth--
                if (sectionIds.isNotEmpty()) sectionIds.removeAt(sectionIds.size - 1)
            }
            "strikethrough", "strong", "emphasis", "style", "sub", "sup", "code", "a", "th" -> pop()
            "cite" -> quote--
            "annotation" -> quote--
            "epigraph" -> { quote--; epigraph-- }
            "poem" -> poem--
            "p", "v", "subtitle", "text-author", "date", "tr" -> close()
        }
        // Popped last, so the cases above still see the closing element on the stack.
        if (stack.isNotEmpty()) stack.removeAt(stack.size - 1)
    }

    fun text(ch: CharArray, start: Int, length: Int) {
        val s = String(ch, start, length)
        if (para == null) {
            if (s.isBlank()) return                    // whitespace between blocks
            // Stray text outside any block element opens an implicit block; inside a title,
            // blockStyle returns title styling whatever name is passed.
            para = Para(blockStyle(if (titleFor != null) "p" else "loose"), null)
        }
        // Uses the innermost style and link frames.
        para!!.append(s, styles.last(), links.last())
        if (titleFor != null) titleText.append(s)
    }

    /**
     * Same anchor rule as the end of a section: an unconsumed id still gets an empty paragraph.
     */
    fun finish() { close(); pendingId?.let { blocks.add(Block.Paragraph(emptyList(), BlockStyle.BODY, id = it)) }.also { pendingId = null } }

    // --- helpers ----------------------------------------------------------

    private fun parent(): String? = if (stack.size >= 2) stack[stack.size - 2] else null

    /**
     * Counters, not flags, so nested quotes keep the indent until the outermost one closes.
     */
    private var quote = 0          // open annotation/epigraph/cite elements
    private var epigraph = 0
    private var poem = 0
    private var stanzas = 0
    /**
     * Images found while a paragraph was open; close emits them right after that paragraph.
     */
    private val afterPara = ArrayList<Block.Image>()

    /** Section depth -> render heading level 1..6 (cap at 6). */
    private fun heading(level: Int): Int = level.coerceIn(1, 6)

    /**
     * Order of checks: titles of a section or body become headings, other titles are centred, then
     * element-specific styles. Example: a section title at depth 2 gives heading 2, a body title
     * heading 1, a subtitle at depth 2 heading 3.
     */
    private fun blockStyle(name: String): BlockStyle {
        val style = BlockStyle(quote = quote > 0)     // annotation/epigraph/cite paragraphs are indented
        if (titleFor != null && (titleFor == "section" || titleFor == "body")) {
            val lvl = heading(if (titleFor == "body") 1 else depth)
            return style.copy(heading = lvl)
        }
        if (titleFor != null) {
            return style.copy(align = Align.CENTER)
        }
        return when (name) {
            "subtitle" -> style.copy(align = Align.CENTER, heading = heading(depth + 1))
            "v" -> style.copy(align = Align.CENTER)
            "text-author", "date" -> style.copy(align = Align.END)
            else -> style
        }
    }

    /**
     * Read once when a Para is created, from the element then on top of the stack.
     */
    private fun baseStyle(name: String): RunStyle {
        var s = RunStyle.PLAIN
        if (epigraph > 0 || name == "text-author") s = s.copy(italic = true)
        if (titleFor != null && titleFor != "section" && titleFor != "body") s = s.copy(bold = true)
        return s
    }

    /**
     * Starts from the current top frame, so styles stack: strong inside emphasis yields bold
     * italic. The "style" and "a" cases change nothing but still push, keeping push and pop
     * balanced.
     */
    private fun push(name: String, linkHref: String?) {
        var s = styles.last()
        when (name) {
            "emphasis" -> s = s.copy(italic = true)
            "strong" -> s = s.copy(bold = true)
            "strikethrough" -> s = s.copy(strike = true)
            "sub" -> s = s.copy(subscript = true)
            "sup" -> s = s.copy(superscript = true)
            "th" -> s = s.copy(bold = true)          // table header cells are bold
            "code" -> s = s.copy(mono = true)
            "style" -> { }
            "a" -> {}
        }
        styles.add(s)
        // An "a" without a usable href keeps the enclosing link.
        links.add(if (name == "a") target(linkHref) ?: links.last() else links.last())
    }

    private fun pop() { if (styles.size > 1) styles.removeAt(styles.size - 1); if (links.size > 1) links.removeAt(links.size - 1) }

    /**
     * "#note1" gives Internal(0, "note1"), "#" gives Internal(0, null), any other non-blank value
     * gives External, and a blank value gives null.
     */
    private fun target(href: String?): Target? {
        val v = href?.trim().orEmpty()
        if (v.isEmpty()) return null
        return if (v.startsWith("#")) Target.Internal(0, v.substring(1).ifEmpty { null })
        else Target.External(v)
    }

    /** A table cell follows another cell in one paragraph: keep a small gap. */
    private fun likeSpace() { para?.append("  ", RunStyle.PLAIN, null) }

    private fun image(linkHref: String?, alt: String?, id: String?) {
        val href = linkHref?.trim()?.removePrefix("#").orEmpty()
        if (href.isEmpty()) return
        // An id on the <image> itself keeps cross-links to it resolving.
        val anchor = pendingId ?: id
        val block = Block.Image(href, alt ?: "", id = anchor,
            style = BlockStyle(align = Align.CENTER, marginTop = pendingGap))
        // While hoisted, the pending id and gap stay in place for the host paragraph.
        if (para != null) { afterPara.add(block); return }   // hoist out of the host paragraph
        pendingId = null
        pendingGap = 0f
        blocks.add(block)
    }

    private fun close() {
        val p = para ?: return
        para = null
        // Keeps words from adjacent title paragraphs apart in the TOC text.
        if (titleFor != null) titleText.append(' ')
        val runs = p.build()
        val anchor = pendingId ?: p.id
        // An empty paragraph with no anchor is dropped, but images hoisted from it are still
        // emitted.
        if (runs.isEmpty() && anchor == null) { blocks.addAll(afterPara); afterPara.clear(); return }
        var style = p.style
        if (pendingGap > 0f) style = style.copy(marginTop = style.marginTop + pendingGap)
        pendingGap = 0f
        // When the pending section anchor becomes the block id, the
        // paragraph's own id moves onto its first run.
        val finalRuns = if (pendingId != null && p.id != null && runs.isNotEmpty() && runs[0].id == null)
            listOf(Run(runs[0].text, runs[0].style, runs[0].link, p.id)) + runs.drop(1)
        else runs
        pendingId = null
        blocks.add(Block.Paragraph(finalRuns, style, id = anchor))
        blocks.addAll(afterPara)
        afterPara.clear()
    }

    /** One text block under construction: tracks style/link runs so adjacent
     *  fragments with the same formatting merge into a single run. */
    private inner class Para(val style: BlockStyle, val id: String?) {
        private val runs = ArrayList<Run>()
        private val sb = StringBuilder()
        private var cur = RunStyle.PLAIN
        private var link: Target? = null
        /**
         * Starts true, so leading whitespace of a block is dropped.
         */
        private var endsInSpace = true
        private val base = baseStyle(stack.lastOrNull() ?: "")
        val empty get() = runs.isEmpty() && sb.isEmpty()

        fun append(s: String, style: RunStyle, ln: Target?) {
            val merged = merge(style)
            // Links are compared by reference, so only the same frame object continues a run.
            if (merged != cur || ln !== link) { flush(); cur = merged; link = ln }
            for (c in s) {
                // Each stretch of whitespace becomes one space, even across append calls.
                if (c == ' ' || c == '\n' || c == '\r' || c == '\t') {
                    if (!endsInSpace) { sb.append(' '); endsInSpace = true }
                } else { sb.append(c); endsInSpace = false }
            }
        }

        private fun merge(s: RunStyle): RunStyle {
            // Merging only ever adds bold or italic from the base style; it never removes them.
            if (base == RunStyle.PLAIN) return s
            return s.copy(bold = s.bold || base.bold, italic = s.italic || base.italic)
        }

        private fun flush() {
            if (sb.isNotEmpty()) { runs.add(Run(sb.toString(), cur, link)); sb.setLength(0) }
        }

        /**
         * Drops the one trailing space; a final run that was only " " is removed entirely.
         */
        fun build(): List<Run> {
            flush()
            val last = runs.lastOrNull() ?: return emptyList()
            if (last.text.endsWith(' ')) {
                val trimmed = last.text.removeSuffix(" ")
                runs.removeAt(runs.size - 1)
                if (trimmed.isNotEmpty()) runs.add(Run(trimmed, last.style, last.link, last.id))
            }
            return runs
        }
    }
}
