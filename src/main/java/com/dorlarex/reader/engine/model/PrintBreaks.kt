package com.dorlarex.reader.engine.model

/**
 * Rejoins paragraphs that were split in the middle of a sentence, keeping [Doc.marks]
 * pointing at the same text. On any failure the document is returned unchanged.
 */
object PrintBreaks {

    /** Minimum length of the earlier paragraph's text for a join. */
    const val MIN_PROSE = 120

    /**
     * Any exception returns the input untouched, so a half-built merge never escapes.
     */
    fun joined(doc: Doc): Doc = try { join(doc) } catch (e: Exception) { doc }

    private fun join(doc: Doc): Doc {
        // Maps a chapter index to [new block index, char offset] for each original block, only for
        // chapters that merged.
        val remap = HashMap<Int, Array<IntArray>>()
        // Contents targets as "chapter#fragment".
        val landings = doc.toc.mapNotNull { e -> e.target?.let { t -> t.fragment?.let { "${t.chapter}#$it" } } }.toHashSet()
        // Marks at offset 0 sit at the start of a block.
        val pin = doc.marks.filter { it.char == 0 }.mapTo(HashSet()) { it.chapter to it.block }
        val chapters = ArrayList<Chapter>(doc.chapters.size)
        var joined = false

        doc.chapters.forEachIndexed { ci, ch ->
            val blocks = ArrayList<Block>(ch.blocks.size)
            val map = Array(ch.blocks.size) { IntArray(2) }
            var merged = false
            var b = 0
            for (curr in ch.blocks) {
                // This is the last output block, possibly already merged, so three split
                // paragraphs in a row collapse into one.
                val prev = blocks.lastOrNull()
                if (curr is Block.Paragraph && prev is Block.Paragraph
                    && continues(prev, curr)
                    // A paragraph something points at stays separate.
                    && !starts(ci, b, curr, landings, pin)) {
                    // Start of curr's text past the inserted space: a prev text of 130 chars gives
                    // 131. The empty anchor run adds nothing.
                    val from = prev.text.length + 1
                    val runs = ArrayList<Run>(prev.runs.size + curr.runs.size + 2)
                    runs += prev.runs
                    runs += Run(" ", curr.runs.firstOrNull()?.style ?: RunStyle.PLAIN)
                    // The merged paragraph's anchor is kept as an empty run.
                    if (curr.id != null) runs += Run("", RunStyle.PLAIN, id = curr.id)
                    runs += curr.runs
                    // The merged paragraph keeps the first one's style with the second
                    // one's bottom margin.
                    blocks[blocks.size - 1] = Block.Paragraph(
                        runs,
                        prev.style.copy(marginBottom = curr.style.marginBottom),
                        prev.id,
                    )
                    map[b] = intArrayOf(blocks.size - 1, from)
                    merged = true
                } else {
                    blocks += curr
                    map[b] = intArrayOf(blocks.size - 1, 0)
                }
                b++
            }
            if (merged) {
                remap[ci] = map
                chapters += Chapter(ch.href, blocks)
                joined = true
            } else {
                chapters += ch
            }
        }

        // With no merges, the same Doc instance is returned.
        if (!joined) return doc

        val marks = doc.marks.map { m ->
            val near = remap[m.chapter]?.getOrNull(m.block)
            // Marks in untouched chapters, or with a block index out of range, are kept as they
            // were.
            if (near == null) m else Mark(m.id, m.chapter, near[0], near[1] + m.char)
        }
        return Doc(chapters, doc.meta, doc.toc, doc.resources, marks)
    }

    /** Whether a mark or a contents target points at the start of this paragraph. */
    private fun starts(ci: Int, bi: Int, b: Block.Paragraph, targets: Set<String>, marks: Set<Pair<Int, Int>>): Boolean {
        if (marks.contains(ci to bi) || b.id?.let { "$ci#$it" in targets } == true) return true
        for (r in b.runs) {
            if (r.id != null && "$ci#${r.id}" in targets) return true
            // Only anchors before the first visible text count as the paragraph's start.
            if (r.text.isNotBlank()) break
        }
        return false
    }

    /**
     * Both plain prose with the same alignment and quoting, [a] at least [MIN_PROSE] long
     * and ending in a letter, digit or comma, and [b] opening in lowercase.
     */
    private fun continues(a: Block.Paragraph, b: Block.Paragraph): Boolean {
        if (!plain(a) || !plain(b)) return false
        if (a.style.align != b.style.align || a.style.quote != b.style.quote) return false
        val tail = a.text.trimEnd()
        if (tail.length < MIN_PROSE) return false
        val last = tail.last()
        if (!last.isLetterOrDigit() && last != ',') return false
        // This is false when b has no non-whitespace text.
        return b.text.firstOrNull { !it.isWhitespace() }?.isLowerCase() == true
    }

    private fun plain(p: Block.Paragraph): Boolean =
        p.style.heading == 0 && p.style.bullet == null && !p.style.pre && !p.style.hidden
}
