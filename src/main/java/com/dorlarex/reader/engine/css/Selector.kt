package com.dorlarex.reader.engine.css

/**
 * A single complex selector: a chain of compound selectors joined by descendant
 * (` `) or child (`>`) combinators, e.g. `div .note > span`.
 *
 * Supports tag, `#id` and `.class` compounds. A selector containing an attribute
 * selector, a pseudo-class or pseudo-element (`:hover`, `::before`, …) or a sibling
 * combinator is treated as **unsupported** and never matches. Universal `*`
 * contributes no constraint.
 */
class Selector private constructor(
    /** Compound selectors, left to right; matched right to left. */
    private val parts: List<Compound>,
    /** Combinator preceding [parts] index + 1: `' '`, `'>'`, `'+'` or `'~'`. */
    private val joins: List<Char>,
    /** Packed specificity: ids × 10 000, classes × 100, types × 1. */
    val specificity: Int,
    private val supported: Boolean,
) {
    /** [chain] is the element followed by its ancestors, innermost first (empty if unknown). */
    fun matches(chain: List<ElementRef>): Boolean =
        supported && chain.isNotEmpty() && matchFrom(parts.size - 1, chain, 0)

    /**
     * [part]'s compound matches the element at [at] of [chain]; unwind [part]
     * against strictly shallower ancestors, honoring each combinator.
     */
    private fun matchFrom(part: Int, chain: List<ElementRef>, at: Int): Boolean {
        // The compound must match the element at this position before its ancestors are tried.
        if (!parts[part].matches(chain[at])) return false
        if (part == 0) return true
        // Child: only the immediate parent at at + 1 may match the previous compound.
        return if (joins[part - 1] == '>') {
            at + 1 < chain.size && matchFrom(part - 1, chain, at + 1)
        } else {
            // Descendant: every shallower ancestor is tried, with backtracking. Example: `div p`
            // matches chain [p, span, div]. Any join other than '>' takes this path, but '+' and
            // '~' never reach here because they make the selector unsupported.
            for (up in at + 1 until chain.size) if (matchFrom(part - 1, chain, up)) return true
            false
        }
    }

    /** One compound, e.g. `div.note#x`. Null fields/empty list mean "no constraint". */
    private class Compound(val tag: String?, val id: String?, val classes: List<String>) {
        fun matches(e: ElementRef): Boolean {
            if (tag != null && tag != e.tag) return false
            if (id != null && id != e.id) return false
            return classes.all { it in e.classes }
        }
    }

    companion object {
        fun parse(text: String): Selector? {
            val parts = ArrayList<Compound>()
            val joins = ArrayList<Char>()
            var pendingJoin: Char? = null
            var supported = true
            var ids = 0
            var classes = 0
            var types = 0
            var i = 0
            val s = text.trim()
            // A blank selector gives null, and mapNotNull drops it, so `a,,b` keeps a and b.
            if (s.isEmpty()) return null
            while (i < s.length) {
                val c = s[i]
                if (c.isWhitespace()) {
                    // Whitespace is the descendant combinator only if a selector
                    // precedes it and no explicit combinator is pending.
                    if (parts.isNotEmpty() && pendingJoin == null) pendingJoin = ' '
                    i++
                    continue
                }
                if (c == '>' || c == '+' || c == '~') {
                    // Sibling combinators can't be matched by the right-anchored
                    // algorithm; such a selector stays parseable but inert.
                    if (c != '>') supported = false
                    pendingJoin = c
                    i++
                    continue
                }
                var tag: String? = null
                var id: String? = null
                val cls = ArrayList<String>()
                var any = false
                while (i < s.length) {
                    val t = s[i]
                    when {
                        // `*` constrains nothing and adds nothing to specificity, but it marks the
                        // compound as started.
                        t == '*' -> i++
                        t == '.' -> { i++; val name = ident(s, i).also { i = it.second }.first
                            if (name.isNotEmpty()) { cls.add(name); classes++ } else supported = false }
                        t == '#' -> { i++; val name = ident(s, i).also { i = it.second }.first
                            if (name.isNotEmpty()) { id = name; ids++ } else supported = false }
                        t == '[' -> { // attribute selector: parsed, never matched
                            supported = false
                            // An unterminated `[` consumes the rest of the selector.
                            val close = s.indexOf(']', i)
                            i = if (close < 0) s.length else close + 1
                        }
                        t == ':' -> { // pseudo-class/-element: never matched
                            supported = false
                            // Handles both `:` and `::`.
                            do { i++ } while (i < s.length && s[i] == ':')
                            i = ident(s, i).second
                            if (i < s.length && s[i] == '(') {
                                val close = s.indexOf(')', i)
                                i = if (close < 0) s.length else close + 1
                            }
                        }
                        t.isLetter() || t == '_' || t == '-' || t == '|' -> {
                            val (name, next) = ident(s, i); i = next
                            // A type name counts only at the start of a compound, so `*div` is
                            // unsupported.
                            if (tag == null && !any) { tag = name.lowercase(); types++ }
                            else supported = false // second type selector — never matches
                        }
                        else -> break
                    }
                    any = true
                }
                // A character that starts no compound, such as `&`, is skipped, and the selector
                // becomes inert.
                if (!any) { i++; supported = false; continue } // skip lone junk char
                // The first compound has no join, so joins.size is always parts.size - 1.
                if (parts.isNotEmpty()) joins.add(pendingJoin ?: ' ')
                parts.add(Compound(tag, id, cls))
                pendingJoin = null
            }
            if (parts.isEmpty()) return null
            // Example: `div.note#x` gives 10000 + 100 + 1 = 10101.
            val spec = ids * 10000 + classes * 100 + types
            return Selector(parts, joins, spec, supported)
        }

        /** Reads a CSS identifier (escapes dropped, namespace prefix stripped). */
        private fun ident(s: String, from: Int): Pair<String, Int> {
            var i = from
            while (i < s.length) {
                val c = s[i]
                if (c.isLetterOrDigit() || c == '-' || c == '_' || c == '|' || c.code > 0x7F || c == '\\') i++
                else break
            }
            // Example: `svg|rect` reads as `rect`. Non-ASCII characters are accepted as identifier
            // characters.
            return s.substring(from, i).replace("\\", "").substringAfterLast('|') to i
        }
    }
}
