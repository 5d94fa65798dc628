package com.dorlarex.reader.engine.html

import com.dorlarex.reader.engine.model.Block
import com.dorlarex.reader.engine.model.BlockStyle
import com.dorlarex.reader.engine.model.Run
import com.dorlarex.reader.engine.model.RunStyle
import com.dorlarex.reader.engine.model.Target

/**
 * Collects the styled runs of one paragraph, collapsing whitespace according to the
 * [WhiteSpace] mode of each piece. Adjacent text with the same style and link is
 * appended to the same draft run.
 */
internal class ParagraphSink(
    val style: BlockStyle,
    private val id: String?,
    /** When set, a leading newline of the next non-normal text is dropped. */
    private var dropLeadingNewline: Boolean = false
) {
    private val drafts = ArrayList<Draft>()

    /** True when a space was just written or a line starts, so further whitespace is dropped. */
    private var afterSpace = true

    val hasText: Boolean get() = drafts.any { it.text.isNotEmpty() }

    private val hasIds get() = id != null || drafts.any { it.id != null }

    val ids: List<String> get() = listOfNotNull(id) + drafts.mapNotNull { it.id }

    fun text(s: String, style: RunStyle, link: Target?, ws: WhiteSpace) {
        if (s.isEmpty()) return
        val text = if (ws != WhiteSpace.NORMAL) {
            // CRLF is replaced first so it becomes one newline, not two.
            s.replace("\r\n", "\n").replace('\r', '\n')
                .let { t -> if (dropLeadingNewline && t.startsWith("\n")) t.substring(1) else t }
        } else {
            s
        }
        // Cleared by any non-empty text, normal or not, so the flag only affects the very next
        // piece.
        dropLeadingNewline = false
        var draft = draft(style, link)

        // PRE keeps every character; PRE_LINE keeps line breaks but collapses the
        // other whitespace like NORMAL does.
        if (ws == WhiteSpace.PRE) {
            draft.text.append(text)
            afterSpace = false
            return
        }
        for (ch in text) {
            when {
                ch == '\n' && ws == WhiteSpace.PRE_LINE -> {
                    newline(style, link)
                    // The newline may remove the current draft while trimming, so the run to
                    // append to is fetched again.
                    draft = drafts.last()
                }
                ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r' || ch == '\u000C' -> {
                    if (!afterSpace) {
                        draft.text.append(' ')
                        afterSpace = true
                    }
                }
                else -> {
                    draft.text.append(ch)
                    afterSpace = false
                }
            }
        }
    }

    fun anchor(id: String, style: RunStyle, link: Target?) {
        // An anchor always opens its own draft; following text with the same style and link is
        // appended to it.
        drafts += Draft(style, link, id)
    }

    fun newline(style: RunStyle, link: Target?) {
        trimTrailing()
        draft(style, link).text.append('\n')
        afterSpace = true
    }

    fun separator() {
        // No separator is written before the first text.
        if (!hasText) return
        trimTrailing()
        draft(RunStyle.PLAIN, null).text.append('\u2003')
        afterSpace = true
    }

    fun build(): Block.Paragraph? {
        val hadText = hasText
        trimTrailing()

        // Drop a final line break from the last run that has text.
        drafts.lastOrNull { it.text.isNotEmpty() }?.let { last ->
            if (last.text.endsWith('\n')) last.text.setLength(last.text.length - 1)
        }
        // Removing the break can expose spaces before it: "a", a space and a break leave "a" and a
        // space.
        trimTrailing()

        // hadText is taken before trimming, so text that was all trimmed away still yields a
        // block, possibly with no runs.
        if (!hadText && !hasIds) return null
        val runs = drafts.mapNotNull { d ->
            if (d.text.isEmpty() && d.id == null) null
            else Run(d.text.toString(), d.style, d.link, d.id)
        }
        return Block.Paragraph(runs, style, id)
    }

    private fun draft(style: RunStyle, link: Target?): Draft {
        val last = drafts.lastOrNull()
        if (last != null && last.style == style && sameTarget(last.link, link)) return last
        return Draft(style, link, id = null).also { drafts += it }
    }

    private fun trimTrailing() {
        while (drafts.isNotEmpty()) {
            val last = drafts.last()
            var end = last.text.length
            while (end > 0 && last.text[end - 1].isSpace) end--
            last.text.setLength(end)
            // An empty draft that carries an id is kept, so anchors survive trimming.
            if (end > 0 || last.id != null) break
            drafts.removeAt(drafts.lastIndex)
        }
        afterSpace = true
    }

    /**
     * A newline is not trimmed here; build drops only one final break.
     */
    private val Char.isSpace get() = this == ' ' || this == '\t' || this == '\r' || this == '\u000C'

    private class Draft(val style: RunStyle, val link: Target?, val id: String?) {
        val text = StringBuilder()
    }

    companion object {
        fun sameTarget(a: Target?, b: Target?): Boolean = when {
            a == null || b == null -> a == b
            a is Target.Internal && b is Target.Internal -> {
                a.chapter == b.chapter && a.fragment == b.fragment
            }
            a is Target.External && b is Target.External -> a.url == b.url
            else -> false
        }
    }
}
