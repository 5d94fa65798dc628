package com.dorlarex.reader.engine.html

/**
 * A forgiving HTML tokenizer: quoted `>` inside attributes, comments, CDATA, `<script>`
 * and `<style>` bodies, self-closing tags, and character references. Malformed markup
 * falls back to literal text rather than being rejected.
 */
class HtmlTokenizer(private val src: String, private val sink: Sink) {

    /**
     * Names arrive lowercased and attributes in source order; text is entity-decoded except inside
     * CDATA, script and style.
     */
    interface Sink {
        fun text(text: String)
        fun start(name: String, attrs: Map<String, String>, selfClosing: Boolean)
        fun end(name: String)
    }

    fun run() {
        val n = src.length
        val buf = StringBuilder()
        var i = 0

        // Text is decoded only when a tag or the end of input interrupts it, so runs joined around
        // a literal `<` decode as one string.
        fun flush() {
            if (buf.isEmpty()) return
            sink.text(Entities.decode(buf.toString()))
            buf.setLength(0)
        }

        /** Index just past the next [needle], or end of input when it never arrives. */
        fun skipTo(needle: String, from: Int): Int {
            val at = src.indexOf(needle, from)
            return if (at < 0) n else at + needle.length
        }

        fun declaration(lt: Int): Int = when {
            src.startsWith("<!--", lt) -> {
                val at = lt + 4
                when {
                    // `<!-->` and `<!--->` are empty comments that close at once.
                    src.startsWith(">", at) -> lt + 5
                    src.startsWith("->", at) -> lt + 6
                    else -> skipTo("-->", at)
                }
            }
            src.startsWith("<![CDATA[", lt) -> {
                val at = lt + 9
                val end = src.indexOf("]]>", at)
                val body = if (end < 0) src.substring(at) else src.substring(at, end)
                // CDATA is character data verbatim in an HTML document — no entities.
                if (body.isNotEmpty()) sink.text(body)
                // Unterminated CDATA swallows the rest of input as text.
                if (end < 0) n else end + 3
            }
            else -> skipTo(">", lt + 2)
        }

        fun endTag(lt: Int): Int {
            var p = lt + 2
            val nameStart = p
            while (p < n && !src[p].isWhitespace() && src[p] != '>' && src[p] != '/') p++
            if (p == nameStart) return -1 // "</>" or "</ " — bogus; emit nothing
            val name = src.substring(nameStart, p).lowercase()
            // Attributes on end tags are an error; discard the rest.
            val gt = src.indexOf('>', p)
            sink.end(name)
            // A missing `>` still closes the element and consumes the rest of input.
            return if (gt < 0) n else gt + 1
        }

        fun startTag(lt: Int): Int {
            var p = lt + 1
            val nameStart = p
            while (p < n && !src[p].isWhitespace() && src[p] != '>' && src[p] != '/') p++
            val name = src.substring(nameStart, p).lowercase()

            val attrs = LinkedHashMap<String, String>()
            var selfClosing = false
            var closed = false
            loop@ while (p < n) {
                val c = src[p]
                when {
                    c.isWhitespace() -> p++
                    c == '>' -> { closed = true; p++; break@loop }
                    c == '/' -> {
                        if (p + 1 < n && src[p + 1] == '>') {
                            selfClosing = true; closed = true; p += 2; break@loop
                        }
                        p++ // stray solidus: ignore it
                    }
                    else -> {
                        val aStart = p
                        while (p < n && !src[p].isWhitespace() && src[p] != '=' && src[p] != '>') {
                            // An unquoted value such as `data-xs=0/>` ends before the slash.
                            if (src[p] == '/' && p + 1 < n && src[p + 1] == '>') break
                            p++
                        }
                        val attr = src.substring(aStart, p).lowercase()
                        while (p < n && src[p].isWhitespace()) p++
                        var value = ""
                        if (p < n && src[p] == '=') {
                            p++
                            while (p < n && src[p].isWhitespace()) p++
                            if (p < n && (src[p] == '"' || src[p] == '\'')) {
                                val q = src[p]
                                val vStart = p + 1
                                val vEnd = src.indexOf(q, vStart)
                                value = if (vEnd < 0) src.substring(vStart) else src.substring(vStart, vEnd)
                                // An unmatched quote takes the rest of input as the value; the tag
                                // then never closes and is dropped.
                                p = if (vEnd < 0) n else vEnd + 1
                            } else {
                                val vStart = p
                                while (p < n && !src[p].isWhitespace() && src[p] != '>') {
                                    if (src[p] == '/' && p + 1 < n && src[p + 1] == '>') break
                                    p++
                                }
                                value = src.substring(vStart, p)
                            }
                        }
                        // For a repeated attribute the first value wins; one written without `=`
                        // gets an empty value.
                        if (attr.isNotEmpty() && attr !in attrs) attrs[attr] = Entities.decode(value)
                    }
                }
            }
            // Nothing is emitted for an unclosed tag, and no text follows it.
            if (!closed) return n // the tag runs off the end of input

            sink.start(name, attrs, selfClosing)
            // A self-closing `<script/>` has no raw body to skip.
            if (selfClosing) return p

            // Raw-data elements: the body is not markup. script and style bodies pass through
            // verbatim; the escapable raw text inside title and textarea still resolves its
            // entities.
            return when (name) {
                "script", "style" -> rawBody(name, p, decode = false)
                "title", "textarea" -> rawBody(name, p, decode = true)
                else -> p
            }
        }

        while (i < n) {
            val lt = src.indexOf('<', i)
            if (lt < 0) { buf.append(src, i, n); break }
            buf.append(src, i, lt)
            i = lt + 1
            // A `<` at the very end reads as a space here and so stays literal.
            val c = if (i < n) src[i] else ' '
            when {
                c == '!' -> { flush(); i = declaration(lt) }
                // A `<?...>` is dropped up to the next `>`.
                c == '?' -> { flush(); i = skipTo(">", lt + 2) } // bogus comment
                c == '/' -> { flush(); val e = endTag(lt); if (e < 0) buf.append('<') else i = e }
                // Only a letter opens a tag, so `a < b` and `<3` stay text.
                c.isLetter() -> { flush(); i = startTag(lt) }
                else -> buf.append('<') // not a tag: keep it literal
            }
        }
        flush()
    }

    private fun rawBody(name: String, from: Int, decode: Boolean): Int {
        var i = from
        var end = -1
        // The raw body closes only on `</name` followed by a terminator: `</stylesheet>` and
        // `</scriptx>` are text, not the end of the element.
        while (i < src.length) {
            val at = src.indexOf("</", i)
            if (at < 0) break
            val nameAt = at + 2
            if (src.regionMatches(nameAt, name, 0, name.length, ignoreCase = true)) {
                val after = nameAt + name.length
                // A `</style` at the very end of input still ends the element.
                if (after >= src.length || src[after].isWhitespace() || src[after] == '>' || src[after] == '/') {
                    end = at
                    break
                }
            }
            // Step past only this `</`, so `</</style>` still finds the real close.
            i = at + 2
        }
        // An unterminated <title> is not an element — its text is just markup written out. Treating
        // `<title>` as raw text runs to end of input, and the book loses everything below it.
        if (end < 0 && decode) return from
        val body = if (end < 0) src.substring(from) else src.substring(from, end)
        if (body.isNotEmpty()) sink.text(if (decode) Entities.decode(body) else body)
        sink.end(name)
        // An unterminated script or style body runs to end of input and is still closed.
        if (end < 0) return src.length

        // Anything between the closing name and `>` is discarded.
        val gt = src.indexOf('>', end)
        return if (gt < 0) src.length else gt + 1
    }
}
