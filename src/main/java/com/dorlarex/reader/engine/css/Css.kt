package com.dorlarex.reader.engine.css

/**
 * Lightweight CSS parser for EPUB stylesheets.
 *
 * Not a complete CSS engine — it parses selector lists, class/tag/id/descendant/child
 * selectors, and declaration blocks.
 * Malformed input never throws: a broken rule or declaration is skipped and parsing
 * continues with what remains.
 */
object Css {

    /** HTML/CDATA comment delimiters some stylesheets wrap themselves in. */
    private val MARKERS = listOf("<!--", "-->", "<![CDATA[", "]]>")

    /** Parses a whole stylesheet. Never throws. */
    fun parse(text: String): Stylesheet {
        // Any runtime exception discards the whole sheet and yields an empty stylesheet, never a
        // partial list of rules.
        return try {
            parseRules(stripComments(text))
        } catch (_: RuntimeException) {
            Stylesheet.EMPTY
        }
    }

    /**
     * Parses a bare declaration list — the body of an inline `style` attribute.
     * Never throws.
     */
    fun declarations(body: String): List<Declaration> {
        return try {
            parseDeclarations(stripComments(body))
        } catch (_: RuntimeException) {
            emptyList()
        }
    }

    private fun parseRules(text: String): Stylesheet {
        val rules = ArrayList<Rule>()
        var i = 0
        val n = text.length
        while (i < n) {
            val c = text[i]
            if (c.isWhitespace()) { i++; continue }
            // Checked before '@' and selector parsing so a sheet wrapped in `<!-- ... -->` or
            // CDATA still parses; the delimiters are skipped wherever they appear between rules.
            val marker = MARKERS.firstOrNull { text.startsWith(it, i) }
            if (marker != null) { i += marker.length; continue }
            if (c == '@') { i = skipAtRule(text, i); continue }
            // Stray separators, such as the `}` that skipAtRule leaves for a malformed at-rule,
            // are consumed one at a time.
            if (c == ';' || c == '}') { i++; continue }

            val open = text.indexOf('{', i)
            // Trailing text with no following block is dropped.
            if (open < 0) break
            // An unterminated block ends at text.length, so the substring still works and `close +
            // 1` ends the loop.
            val close = blockEnd(text, open)

            val selectors = text.substring(i, open).split(',')
                .mapNotNull { Selector.parse(it) }
            if (selectors.isNotEmpty()) {
                val decls = parseDeclarations(text.substring(open + 1, close))
                // Rules without declarations are not stored, so order counts stored rules only.
                if (decls.isNotEmpty()) rules.add(Rule(selectors, decls, rules.size))
            }
            i = close + 1
        }
        return Stylesheet(rules)
    }

    /** Index of the `}` closing the block whose `{` is at [open]; quote-aware. */
    private fun blockEnd(text: String, open: Int): Int {
        var depth = 0
        var quote = 0.toChar()
        var j = open
        while (j < text.length) {
            val c = text[j]
            if (quote != 0.toChar()) {
                if (c == '\\') j++ else if (c == quote) quote = 0.toChar()
            } else when (c) {
                '"', '\'' -> quote = c
                '{' -> depth++
                '}' -> {
                    depth--
                    if (depth == 0) return j
                }
            }
            j++
        }
        return text.length
    }

    /** Skips an @-rule: to just past its `;`, or through its balanced `{...}` block. */
    private fun skipAtRule(text: String, at: Int): Int {
        var j = at + 1
        while (j < text.length) {
            when (text[j]) {
                ';' -> return j + 1
                '{' -> return blockEnd(text, j) + 1
                '}' -> return j // malformed; let the outer loop see the brace
            }
            j++
        }
        return text.length
    }

    /** Parses `prop: value [!important]` items separated by top-level `;`. */
    private fun parseDeclarations(body: String): List<Declaration> {
        val out = ArrayList<Declaration>()
        for (item in splitTopLevel(body, ';')) {
            val colon = item.indexOf(':')
            // -1 means no colon and 0 means an empty name. Only the first colon splits, so values
            // like `url(a:b)` stay whole.
            if (colon <= 0) continue // missing/empty property name → skip, keep going
            val property = item.substring(0, colon).trim().lowercase()
            var value = item.substring(colon + 1).trim()
            if (property.isEmpty() || value.isEmpty()) continue
            // Property names may only contain letters, digits, '-' and '_'.
            if (!property.all { it.isLetterOrDigit() || it == '-' || it == '_' }) continue

            var important = false
            // The last `!` is used, so `red ! important` is important. An earlier `!` inside the
            // value is kept.
            val bang = value.lastIndexOf('!')
            if (bang >= 0 &&
                value.substring(bang + 1).trim().equals("important", ignoreCase = true)
            ) {
                important = true
                value = value.substring(0, bang).trim()
                // A bare `!important` with no value is skipped.
                if (value.isEmpty()) continue
            }
            expand(property, value, important, out)
        }
        return out
    }

    /**
     * Expands the shorthands `margin`, `list-style` and `break-*` into longhands.
     * For `margin`, `1em 2em` sets top/bottom and ignores horizontal,
     * `1em 2em 3em` sets top/bottom from the outer values. A `margin` with more
     * than 4 values is dropped.
     */
    private fun expand(property: String, value: String, important: Boolean, out: MutableList<Declaration>) {
        when (property) {
            "margin" -> {
                val top: String
                val bottom: String
                // Example: `1em 2em 3em 4em` gives top 1em and bottom 3em. Left and right are
                // never emitted.
                val parts = splitTopLevel(value, ' ').filter { it.isNotBlank() }
                when (parts.size) {
                    1 -> { top = parts[0]; bottom = parts[0] }
                    2 -> { top = parts[0]; bottom = parts[0] }
                    3 -> { top = parts[0]; bottom = parts[2] }
                    4 -> { top = parts[0]; bottom = parts[2] }
                    else -> return
                }
                out.add(Declaration("margin-top", top, important))
                out.add(Declaration("margin-bottom", bottom, important))
                return
            }
            "list-style" -> {
                // Position keywords and image values carry no type information:
                // pick the first remaining token other than `none`, falling back
                // to `none` when nothing else remains.
                val tokens = splitTopLevel(value, ' ').map { it.trim() }
                    .filter { it.isNotEmpty() && !it.equals("inside", true) &&
                        !it.equals("outside", true) && !it.contains('(') }
                // Example: `square inside` gives square, and `none url(a.png)` gives none.
                val type = tokens.firstOrNull { !it.equals("none", true) } ?: tokens.firstOrNull()
                if (type != null) out.add(Declaration("list-style-type", type, important))
                return
            }
            "break-after", "break-before" -> {
                // Longhand takes only page-break-* values: always/avoid/auto.
                val mapped = when (value.lowercase()) {
                    "always", "left", "right", "page" -> "always"
                    "avoid", "avoid-page" -> "avoid"
                    else -> "auto"
                }
                // Example: `break-before: page` becomes `page-break-before: always`. Unknown
                // values such as `column` map to auto.
                out.add(Declaration("page-$property", mapped, important))
                return
            }
        }
        out.add(Declaration(property, value, important))
    }

    /**
     * Splits on [sep] outside quotes and parentheses, so font stacks like
     * `font-family: "A","B"` and data URIs with internal `;` survive intact.
     */
    private fun splitTopLevel(text: String, sep: Char): List<String> {
        val out = ArrayList<String>()
        val current = StringBuilder()
        var quote = 0.toChar()
        var depth = 0
        var j = 0
        while (j < text.length) {
            val c = text[j]
            when {
                quote != 0.toChar() -> {
                    current.append(c)
                    // The escaped character is copied as-is, so `"a\"b"` does not end the quote
                    // early.
                    if (c == '\\' && j + 1 < text.length) { current.append(text[j + 1]); j++ }
                    else if (c == quote) quote = 0.toChar()
                }
                c == '"' || c == '\'' -> { quote = c; current.append(c) }
                c == '(' -> { depth++; current.append(c) }
                // An unbalanced `)` never drives depth negative, so later separators still split.
                c == ')' -> { if (depth > 0) depth--; current.append(c) }
                c == sep && depth == 0 -> { out.add(current.toString()); current.setLength(0) }
                else -> current.append(c)
            }
            j++
        }
        // The last piece is always added, so empty input gives [""] and a trailing separator gives
        // an empty last item. Callers skip blanks.
        out.add(current.toString())
        return out
    }

    /** CSS block comments can't nest; an unterminated one eats the rest. */
    private fun stripComments(text: String): String {
        if (!text.contains("/*")) return text
        val sb = StringBuilder(text.length)
        var j = 0
        while (j < text.length) {
            if (text.startsWith("/*", j)) {
                val end = text.indexOf("*/", j + 2)
                j = if (end < 0) text.length else end + 2
                sb.append(' ') // never fuse tokens across a comment
            } else {
                sb.append(text[j]); j++
            }
        }
        return sb.toString()
    }
}
