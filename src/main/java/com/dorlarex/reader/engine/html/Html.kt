package com.dorlarex.reader.engine.html

import com.dorlarex.reader.engine.css.Css
import com.dorlarex.reader.engine.css.Stylesheet
import com.dorlarex.reader.engine.model.Block
import com.dorlarex.reader.engine.model.Chapter
import com.dorlarex.reader.engine.model.Doc
import com.dorlarex.reader.engine.model.Meta
import com.dorlarex.reader.engine.model.Target
import com.dorlarex.reader.engine.model.TocEntry

/**
 * The Engine's HTML tool. Its single seam is [blocks]: a document goes in, Engine-owned
 * [Block]s come out.
 */
object Html {

    fun parse(text: String): Element = TreeBuilder().build(text)

    /**
     * [hrefResolver] sees a raw `href` and answers with an internal [Target], a [Target.External],
     * or null when the link cannot be resolved.
     */
    fun blocks(
        text: String,
        css: Stylesheet?,
        publisherStyles: Boolean,
        hrefResolver: (String) -> Target?,
        // Maps a raw `src` to the name the image is looked up by; identity by default.
        srcResolver: (String) -> String = { it },
    ): List<Block> = blocks(parse(text), css, publisherStyles, hrefResolver, srcResolver)

    fun blocks(
        root: Element,
        css: Stylesheet?,
        publisherStyles: Boolean,
        hrefResolver: (String) -> Target?,
        srcResolver: (String) -> String = { it },
    ): List<Block> = BlockBuilder(css, publisherStyles, hrefResolver, srcResolver).build(root)

    /**
     * An empty title counts as no title.
     */
    fun title(root: Element): String? =
        root.first("title")?.text()?.takeIf(String::isNotEmpty)

    sealed class HeadStyle {
        class Inline(val css: String) : HeadStyle()
        /** A `<link rel="stylesheet">`: the href as written in the document. */
        class Linked(val href: String) : HeadStyle()
    }

    /**
     * Every stylesheet the document brings: inline `<style>` blocks and stylesheet links in
     * document order.
     */
    fun headStyles(root: Element): List<HeadStyle> {
        val out = ArrayList<HeadStyle>()

        fun walk(node: Element) {
            for (child in node.children) {
                // Text nodes are skipped; `style` and `link` are not searched further, every other
                // element is.
                val element = child as? Element ?: continue
                when (element.name) {
                    "style" -> {
                        val css = element.children.filterIsInstance<Text>()
                            .joinToString("") { it.text }
                        if (css.isNotBlank()) out += HeadStyle.Inline(css)
                    }
                    "link" -> {
                        // Rel is a space-separated token list, so `alternate stylesheet` also
                        // counts; tokens are matched after lowercasing.
                        val rel = element.attr("rel")?.lowercase()?.split(' ').orEmpty()
                        val href = element.attr("href")?.trim()
                        if ("stylesheet" in rel && !href.isNullOrEmpty()) out += HeadStyle.Linked(href)
                    }
                    else -> walk(element)
                }
            }
        }

        walk(root)
        return out
    }

    /**
     * A standalone HTML document as a single-chapter [Doc], with a table of contents built
     * from its `h1`–`h3` headings that carry an id.
     */
    fun document(text: String, publisherStyles: Boolean): Doc {
        val root = parse(text)
        var css = Stylesheet.EMPTY
        if (publisherStyles) {
            // Linked sheets are not loaded here; only inline `<style>` text is parsed, each sheet
            // appended after the previous in document order.
            headStyles(root).forEach { if (it is HeadStyle.Inline) css += Css.parse(it.css) }
        }
        // Standalone HTML shares one namespace with itself: a leading `#` is a same-document
        // anchor, and any other scheme is a destination, not a key to resolve.
        val blocks = blocks(root, css, publisherStyles, hrefResolver = { raw ->
            val href = raw.trim()
            when {
                // A bare `#` gives a null anchor in chapter 0.
                href.startsWith("#") ->
                    Target.Internal(0, href.drop(1).takeIf(String::isNotEmpty))
                hasScheme(href) -> Target.External(href)
                else -> null
            }
        })
        val toc = blocks.mapNotNull { block ->
            if (block is Block.Paragraph && block.style.heading in 1..3) {
                // A heading without its own id may borrow the first id among its runs; with
                // neither it gets no entry.
                val id = block.id ?: block.runs.firstNotNullOfOrNull { it.id } ?: return@mapNotNull null
                val title = block.text.trim()
                // Blank headings are left out; the level is heading minus one, so h1 is 0 and h3
                // is 2.
                if (title.isEmpty()) null
                else TocEntry(title, Target.Internal(0, id), block.style.heading - 1)
            } else null
        }
        return Doc(
            chapters = listOf(Chapter("", blocks)),
            meta = Meta(title(root) ?: ""),
            toc = toc,
        )
    }

    /** An RFC 3986 scheme: a letter, then letters, digits, `+`, `.` or `-`, up to the first `:`. */
    fun hasScheme(href: String): Boolean {
        val colon = href.indexOf(':')
        // No colon, or a colon first as in `:x`, means no scheme. `mailto:a` has one; `../a:b`
        // does not, since it starts with a dot.
        if (colon <= 0) return false
        if (!href[0].isLetter()) return false
        for (i in 1 until colon) {
            val c = href[i]
            if (!c.isLetterOrDigit() && c != '+' && c != '.' && c != '-') return false
        }
        return true
    }
}
