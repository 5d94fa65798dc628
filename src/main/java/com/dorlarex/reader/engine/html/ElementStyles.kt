/*
 * Computes the RunStyle of one element from its tag name, its declaration map and its parent's
 * style. Each later step overrides an earlier one: tag defaults first, then the heading size and
 * weight when publisher styles are on, then the CSS properties one at a time. The Values parsers
 * turn each declaration into a setting, and a null from them leaves the style as it stands.
 */
package com.dorlarex.reader.engine.html

import com.dorlarex.reader.engine.css.Values
import com.dorlarex.reader.engine.model.RunStyle

/**
 * The character style of an element: the parent's, then the defaults of its tag, then its
 * resolved CSS. A value the CSS does not give, or gives in a form we do not act on, is inherited.
 */
internal object ElementStyles {

    /**
     * sup and sub each clear the other, so an element is never both. small and big pass the
     * keywords smaller and larger to the same font-size parser that the CSS step uses.
     */
    fun run(name: String, decls: Map<String, String>, parent: RunStyle, publisherStyles: Boolean): RunStyle {
        var s = when (name) {
            "b", "strong" -> parent.copy(bold = true)
            "i", "em", "cite", "dfn", "var" -> parent.copy(italic = true)
            "u", "ins" -> parent.copy(underline = true)
            "s", "strike", "del" -> parent.copy(strike = true)
            "code", "tt", "kbd", "samp" -> parent.copy(mono = true)
            "sup" -> parent.copy(superscript = true, subscript = false)
            "sub" -> parent.copy(subscript = true, superscript = false)
            "small" -> parent.copy(size = Values.fontSize("smaller", parent.size)!!)
            "big" -> parent.copy(size = Values.fontSize("larger", parent.size)!!)
            else -> parent
        }
        // Without publisher styles headings keep size 1, so the layout sets them with its own
        // sizes; with them, nothing else gives a heading its size and weight.
        val level = headingLevel(name)
        // The size is scaled from the parent's: under a parent of size 1, an h2 gets 1.4 and an h5
        // gets 1. The CSS steps below run later, so a publisher's font-size or font-weight still
        // wins over this.
        if (publisherStyles && level > 0) s = s.copy(bold = true, size = parent.size * HEADING_SIZES[level - 1])

        // The parent's boldness goes in along with the value; a null result keeps what the tag
        // gave.
        decls["font-weight"]?.let { v -> Values.bold(v, parent.bold)?.let { s = s.copy(bold = it) } }
        decls["font-style"]?.let { v -> Values.italic(v)?.let { s = s.copy(italic = it) } }
        // Already in body ems: the parent's size is what em and % measure against.
        decls["font-size"]?.let { v -> Values.fontSize(v, parent.size)?.let { s = s.copy(size = it) } }
        decls["font-family"]?.let { v -> Values.family(v)?.let { s = s.copy(family = it) } }
        // Matched by substring, so "underline line-through" sets both. Nothing here clears a
        // decoration that a tag such as u or s already set.
        decls["text-decoration"]?.lowercase()?.let { v ->
            if ("underline" in v) s = s.copy(underline = true)
            if ("line-through" in v) s = s.copy(strike = true)
        }
        // Only super and sub act here; any other value leaves what the tag gave.
        when (decls["vertical-align"]?.trim()?.lowercase()) {
            "super" -> s = s.copy(superscript = true, subscript = false)
            "sub" -> s = s.copy(subscript = true, superscript = false)
        }
        return s
    }

    /** 1 to 6 for h1 to h6, otherwise 0. */
    fun headingLevel(name: String): Int = when (name) {
        "h1" -> 1; "h2" -> 2; "h3" -> 3; "h4" -> 4; "h5" -> 5; "h6" -> 6
        else -> 0
    }

    /** The heading sizes the layout uses when it sets headings itself, for h1 to h6. */
    private val HEADING_SIZES = floatArrayOf(1.6f, 1.4f, 1.2f, 1.1f, 1f, 1f)
}
