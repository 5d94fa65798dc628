/*
 * MobiDoc wraps a MobiBook as a Doc with one untitled chapter. The HTML is parsed, and the inline
 * head styles can optionally be merged into one stylesheet. Body links starting with "#" target
 * chapter 0, links with a scheme become external, and the rest get no target.
 */
package com.dorlarex.reader.engine.mobi

import com.dorlarex.reader.engine.css.Css
import com.dorlarex.reader.engine.css.Stylesheet
import com.dorlarex.reader.engine.html.Html
import com.dorlarex.reader.engine.model.Chapter
import com.dorlarex.reader.engine.model.Doc
import com.dorlarex.reader.engine.model.Target
import com.dorlarex.reader.engine.model.TocEntry
import java.io.File

/** Adapter: Mobi → the shared [Doc] model. */
object MobiDoc {
    fun open(file: File, publisherStyles: Boolean): Doc = of(Mobi.open(file), publisherStyles)

    fun of(m: MobiBook, publisherStyles: Boolean): Doc {
        val root = Html.parse(m.html)
        // Publisher CSS: the inline <style> blocks of the document head.
        val author = if (publisherStyles) {
            // Only inline style blocks are used. They are folded in document order onto an empty
            // stylesheet, so later blocks are added after earlier ones.
            Html.headStyles(root).mapNotNull { (it as? Html.HeadStyle.Inline)?.css }.fold(Stylesheet.EMPTY) { acc, s -> acc + Css.parse(s) }
        } else {
            null
        }
        val blocks = Html.blocks(root, author, publisherStyles, { h ->
            when {
                h.startsWith("#") -> Target.Internal(0, h.substring(1))
                Html.hasScheme(h) -> Target.External(h)
                else -> null
            }
        })
        // Every entry gets level 0 and points into chapter 0.
        val toc = m.toc.map { (label, id) -> TocEntry(label, Target.Internal(0, id), 0) }
        return Doc(listOf(Chapter("", blocks)), m.meta, toc, m.resources)
    }
}
