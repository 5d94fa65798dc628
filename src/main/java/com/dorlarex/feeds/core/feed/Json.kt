/*
 * Turns JSON text into plain Kotlin values with a recursive-descent parser. Reader keeps the text
 * and a single cursor, pos, which every reading method advances past whatever it consumes. value
 * looks at the next non-space character and hands off to the object, array, string, literal or
 * number reader. Objects and arrays call value again one level deeper, which bounds recursion.
 * Every syntax error becomes a JsonException that carries the cursor offset.
 */
package com.dorlarex.feeds.core.feed

/**
 * Parses JSON text into plain Kotlin values - Map<String, Any?>, List<Any?>,
 * String, Long, Double, Boolean, null.
 */
internal object Json {

    /** How deeply structures may nest before we stop - guards the stack. */
    private const val MAX_DEPTH = 200

    fun parse(text: String): Any? {
        val r = Reader(text)
        r.skipSpace()
        // Skip a leading byte order mark.
        if (r.pos < text.length && text[r.pos] == '\uFEFF') r.pos++
        r.skipSpace()
        val value = r.value(0)
        r.skipSpace()
        // Anything after the first complete value is rejected; for example "1 2" fails at offset
        // 2.
        if (r.pos != text.length) throw r.fail("unexpected text after the value")
        return value
    }

    private class Reader(val s: String) {
        var pos = 0

        /**
         * The offset is wherever the cursor stands when the error is built, so it can sit one past
         * the offending character.
         */
        fun fail(what: String) = JsonException("$what at offset $pos")

        fun skipSpace() {
            while (pos < s.length && s[pos] in " \t\n\r") pos++
        }

        fun value(depth: Int): Any? {
            // The top-level value has depth 0 and each enclosing object or array adds 1, so a
            // value at depth 201 fails.
            if (depth > MAX_DEPTH) throw fail("nested too deeply")
            skipSpace()
            if (pos >= s.length) throw fail("unexpected end")
            return when (s[pos]) {
                '{' -> obj(depth)
                '[' -> arr(depth)
                '"' -> str()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                '-', in '0'..'9' -> num()
                else -> throw fail("unexpected character '${s[pos]}'")
            }
        }

        private fun word(w: String, v: Any?): Any? {
            // Only the prefix is checked, so "truex" reads true here and the leftover "x" fails in
            // the caller.
            if (!s.startsWith(w, pos)) throw fail("expected $w")
            pos += w.length
            return v
        }

        private fun obj(depth: Int): Map<String, Any?> {
            pos++ // {
            val out = LinkedHashMap<String, Any?>()
            skipSpace()
            if (peek() == '}') { pos++; return out }
            while (true) {
                skipSpace()
                if (peek() != '"') throw fail("expected a key")
                val key = str()
                skipSpace()
                if (peek() != ':') throw fail("expected ':'")
                // A repeated key overwrites the earlier value, but LinkedHashMap keeps the
                // position where that key first appeared.
                pos++
                out[key] = value(depth + 1)
                skipSpace()
                // A comma followed by '}' ends the object, so a trailing comma such as {"a":1,} is
                // accepted; the array reader does the same with ']'.
                when (peek()) {
                    ',' -> { pos++; skipSpace(); if (peek() == '}') { pos++; return out } }
                    '}' -> { pos++; return out }
                    else -> throw fail("expected ',' or '}'")
                }
            }
        }

        private fun arr(depth: Int): List<Any?> {
            pos++ // [
            val out = ArrayList<Any?>()
            skipSpace()
            if (peek() == ']') { pos++; return out }
            while (true) {
                out += value(depth + 1)
                skipSpace()
                when (peek()) {
                    ',' -> { pos++; skipSpace(); if (peek() == ']') { pos++; return out } }
                    ']' -> { pos++; return out }
                    else -> throw fail("expected ',' or ']'")
                }
            }
        }

        /**
         * At the end of the text this returns NUL, so checks such as "!= '\"'" fail with a parse
         * error and never index past the string.
         */
        private fun peek() = if (pos < s.length) s[pos] else '\u0000'

        private fun str(): String {
            pos++ // opening quote
            val out = StringBuilder()
            while (true) {
                if (pos >= s.length) throw fail("unterminated string")
                val c = s[pos++]
                when {
                    c == '"' -> return out.toString()
                    // Any character other than a quote or backslash is copied as it is.
                    c != '\\' -> out.append(c)
                    else -> {
                        if (pos >= s.length) throw fail("unterminated escape")
                        when (val e = s[pos++]) {
                            '"' -> out.append('"')
                            '\\' -> out.append('\\')
                            '/' -> out.append('/')
                            'b' -> out.append('\b')
                            'f' -> out.append('\u000C')
                            'n' -> out.append('\n')
                            'r' -> out.append('\r')
                            't' -> out.append('\t')
                            'u' -> out.append(hex4())
                            else -> throw fail("bad escape '\\$e'")
                        }
                    }
                }
            }
        }

        /**
         * Each escape yields one UTF-16 unit, so a surrogate pair written as two escapes is
         * rebuilt simply by appending them in turn.
         */
        private fun hex4(): Char {
            if (pos + 4 > s.length) throw fail("short \\u escape")
            var v = 0
            repeat(4) {
                val d = Character.digit(s[pos + it], 16)
                if (d < 0) throw fail("bad \\u escape")
                v = v * 16 + d
            }
            pos += 4
            return v.toChar()
        }

        private fun num(): Any {
            val start = pos
            if (peek() == '-') pos++
            if (peek() !in '0'..'9') throw fail("bad number")
            while (peek() in '0'..'9') pos++
            var whole = true
            if (peek() == '.') {
                whole = false
                pos++
                if (peek() !in '0'..'9') throw fail("bad number")
                while (peek() in '0'..'9') pos++
            }
            if (peek() == 'e' || peek() == 'E') {
                whole = false
                pos++
                if (peek() == '+' || peek() == '-') pos++
                if (peek() !in '0'..'9') throw fail("bad number")
                while (peek() in '0'..'9') pos++
            }
            val text = s.substring(start, pos)
            // Only integers without a fraction or exponent become Long; one too large for Long,
            // like 12345678901234567890, falls through to Double.
            if (whole) text.toLongOrNull()?.let { return it }
            // An exponent out of range, such as 1e400, gives Infinity rather than an error.
            return text.toDouble()
        }
    }
}
