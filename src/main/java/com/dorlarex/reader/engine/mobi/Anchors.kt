package com.dorlarex.reader.engine.mobi

/**
 * Places the anchors that links point at, as empty `<a id>` elements written into the text.
 */
object Anchors {

    /** An anchor id and the text position it belongs at. */
    class Mark(val id: Int, val at: Int)

    /** The name a link points at: `pos<n>`. */
    fun id(pos: Int): String = "pos$pos"

    fun insert(text: String, marks: List<Mark>): String {
        if (marks.isEmpty()) return text

        // One anchor per id is enough.
        val settled = marks.distinctBy { it.id }
            .map { Mark(it.id, settle(text, it.at.coerceIn(0, text.length))) }
            .sortedBy { it.at }

        // Each anchor adds 16 characters plus the digits of its id, so 24 covers ids up to 8
        // digits.
        val out = StringBuilder(text.length + settled.size * 24)
        var read = 0
        for (mark in settled) {
            // Sorted positions keep read at or before mark.at, and marks at the same position come
            // out adjacent.
            out.append(text, read, mark.at)
            out.append("<a id=\"").append(id(mark.id)).append("\"></a>")
            read = mark.at
        }
        out.append(text, read, text.length)
        return out.toString()
    }

    /**
     * Moves an anchor out of a tag, and off the middle of a multi-byte character.
     *
     * Inside a tag an anchor would be read as part of it, so it moves to the start of that tag.
     * Only the last 4096 characters are searched for the tag's start.
     */
    private fun settle(text: String, start: Int): Int {
        // Already at a tag's start, which is outside the tag.
        if (start < text.length && text[start] == '<') return start

        val limit = maxOf(0, start - 4096)
        for (i in start - 1 downTo limit) {
            when (text[i]) {
                '<' -> return i        // inside this tag: go to its beginning
                '>' -> break           // outside every tag
            }
        }

        // Step back over UTF-8 continuation bytes (0x80..0xBF) to the start of the character.
        var i = start
        // Never moves below 0; a position at the end of the text stays there.
        while (i > 0 && i < text.length && text[i] in '\u0080' until '\u00c0') i--
        return i
    }
}
