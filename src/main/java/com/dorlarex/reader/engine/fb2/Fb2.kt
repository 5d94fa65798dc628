/*
 * Parses an FB2 stream with a SAX parser into a Doc. The input is first wrapped in a reader whose
 * charset comes from a BOM or the XML declaration. Handler then receives SAX events and routes
 * them by a stack of open element names: events under body go to BodyBuilder, events under
 * title-info go to MetaCollector, and text inside binary elements is base64-decoded into a map
 * keyed by id. After parsing, or after a failure, Handler.doc() finishes the body, looks up cover
 * bytes through the coverpage href, and serves resources from the same binary map.
 */
package com.dorlarex.reader.engine.fb2

import com.dorlarex.reader.engine.model.Chapter
import com.dorlarex.reader.engine.model.Doc
import com.dorlarex.reader.engine.model.Meta
import com.dorlarex.reader.engine.model.Resources
import java.io.File
import java.io.InputStream
import java.nio.charset.Charset
import java.util.HashMap
import org.xml.sax.helpers.DefaultHandler

/**
 * FB2 reader on a pure-JVM SAX parser. Maps FB2 structure into the shared model:
 *  - metadata + cover: <title-info> (book-title/author/coverpage image href)
 *  - body → blocks and toc via BodyBuilder
 *  - <binary id> base64 → Resources + cover bytes.
 */
object Fb2 {

    /**
     * The stream is buffered for parsing and closed by use afterwards.
     */
    fun open(file: File): Doc = file.inputStream().buffered().use { open(it) }

    fun open(input: InputStream): Doc {
        val h = Handler()
        try {
            val f = javax.xml.parsers.SAXParserFactory.newInstance().apply { isNamespaceAware = false }
            // Security: never resolve external/parameter entities or DTDs (XXE / SSRF).
            for (feature in listOf(
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd",
            )) {
                // A parser that does not recognise a feature throws here, and ignoring that lets
                // the remaining settings still apply.
                try { f.setFeature(feature, false) } catch (_: Exception) { }
            }
            val p = f.newSAXParser()
            p.parse(org.xml.sax.InputSource(reader(input)), h)
        } catch (_: Exception) {
            // Best-effort: return whatever we managed to build (FB2 corrupt/unreadable → empty doc).
        }
        // This runs even when parsing threw, so the Doc holds whatever events arrived before the
        // failure.
        return h.doc()
    }

    // Feed SAX the TRUE charset. The file bytes are decoded by declaration, not assumed UTF-8,
    // so non-UTF-8 (e.g. windows-1251) FB2s don't become mojibake. Order: BOM → XML-declared
    // encoding (sniffed from a Latin-1 view of the head) → UTF-8 fallback.
    private val DECLARED = Regex("""^<\?xml\s[^>]*?\bencoding\s*=\s*["']([A-Za-z][A-Za-z0-9._-]*)["']""")

    private fun reader(input: InputStream): java.io.Reader {
        // mark/reset needs a stream that supports marking, so that the first 1024 bytes can be
        // read twice.
        val inp = if (input.markSupported()) input else java.io.BufferedInputStream(input)
        val head = 1024
        inp.mark(head)
        val buf = ByteArray(head); var n = 0
        // read may return fewer bytes than requested, so this loops until 1024 bytes or end of
        // stream, and n can end up below head.
        while (n < head) { val r = inp.read(buf, n, head - n); if (r < 0) break; n += r }
        inp.reset()
        // A prefix only matches when at least that many bytes were read, so a 1-byte file cannot
        // match a 2-byte BOM.
        fun starts(vararg b: Int): Boolean = n >= b.size && b.indices.all { buf[it] == b[it].toByte() }
        val charset: java.nio.charset.Charset; val skip: Int
        when {
            starts(0xEF, 0xBB, 0xBF) -> { charset = Charsets.UTF_8; skip = 3 }
            // FE FF means big-endian and FF FE means little-endian UTF-16.
            starts(0xFE, 0xFF) -> { charset = Charsets.UTF_16BE; skip = 2 }
            starts(0xFF, 0xFE) -> { charset = Charsets.UTF_16LE; skip = 2 }
            else -> {
                // Latin-1 maps each byte to one char, so the ASCII declaration is readable
                // whatever the real encoding is. For example, <?xml version="1.0"
                // encoding="windows-1251"?> gives "windows-1251".
                val m = DECLARED.find(String(buf, 0, n, Charsets.ISO_8859_1))
                val name = m?.groupValues?.get(1)
                // An unknown or malformed name makes forName throw, and runCatching turns that
                // into the UTF-8 fallback, the same as having no declaration.
                charset = runCatching { name?.let { Charset.forName(it) } }.getOrNull() ?: Charsets.UTF_8
                skip = 0
            }
        }
        // After reset, the BOM bytes are consumed so the reader does not decode them as a
        // character.
        repeat(skip) { inp.read() }
        return java.io.InputStreamReader(inp, charset)
    }

    /**
     * Namespaces are off, so any prefixed href counts: "l:href" and "xlink:href" both match, and
     * the first matching value is returned.
     */
    internal fun href(attrs: org.xml.sax.Attributes): String? {
        for (i in 0 until attrs.length) {
            val q = attrs.getQName(i)
            if (attrs.getLocalName(i) == "href" || q == "href" || q.endsWith(":href")) return attrs.getValue(i)
        }
        return null
    }

    private class Handler : DefaultHandler() {
        /**
         * Holds the local names of open elements, with the current element last.
         */
        private val stack = ArrayList<String>()
        private val body = BodyBuilder()
        private val meta = MetaCollector()
        private val binaries = HashMap<String, ByteArray>()
        /**
         * This is non-null only while inside a binary element, and all text then goes to
         * binaryText.
         */
        private var binaryId: String? = null
        private val binaryText = StringBuilder()

        override fun resolveEntity(publicId: String?, systemId: String?): org.xml.sax.InputSource =
            org.xml.sax.InputSource(java.io.StringReader("")) // never touch the network / disk

        private fun inBody() = stack.contains("body")
        private fun inTitleInfo() = stack.contains("title-info")

        override fun startElement(uri: String?, localName: String?, qName: String?, attrs: org.xml.sax.Attributes) {
            // With namespaces off, localName is usually empty, so the prefix is stripped from
            // qName: "l:image" becomes "image".
            val ln = if (!localName.isNullOrEmpty()) localName else qName?.substringAfter(':') ?: ""
            // The name is pushed before dispatch, so inBody, inTitleInfo and parent() already see
            // this element.
            stack += ln
            if (ln == "binary") { binaryId = attrs.getValue("id"); binaryText.setLength(0); return }
            // body is checked first and across the whole stack, so nested elements at any depth
            // reach BodyBuilder.
            if (inBody()) { body.start(ln, attrs.getValue("id"), href(attrs), attrs.getValue("alt")); return }
            if (inTitleInfo()) { meta.start(ln, stack, href(attrs)); return }
        }

        override fun endElement(uri: String?, localName: String?, qName: String?) {
            val ln = if (!localName.isNullOrEmpty()) localName else qName?.substringAfter(':') ?: ""
            // Dispatch happens before the pop, so MetaCollector still sees the ending element on
            // the stack.
            if (ln == "binary") {
                val id = binaryId
                // Undecodable base64 is dropped, and a repeated id replaces the earlier bytes.
                if (id != null) decode(binaryText)?.let { binaries[id] = it }
                binaryId = null; binaryText.setLength(0)
            } else if (inBody()) body.end(ln)
            else if (inTitleInfo()) meta.end(ln, stack)
            if (stack.isNotEmpty()) stack.removeAt(stack.size - 1)
        }

        override fun characters(ch: CharArray, s: Int, n: Int) {
            if (binaryId != null) { binaryText.append(ch, s, n); return }
            if (inBody()) { body.text(ch, s, n); return }
            if (inTitleInfo()) meta.text(ch, s, n, stack)
        }

        /**
         * The MIME decoder skips line breaks, which base64 blocks inside binary elements contain.
         */
        private fun decode(sb: StringBuilder): ByteArray? = try {
            java.util.Base64.getMimeDecoder().decode(sb.toString())
        } catch (_: Exception) { null }

        fun doc(): Doc {
            body.finish()
            // "#cover.jpg" becomes the key "cover.jpg". The result is null without a coverpage
            // image or a matching binary.
            val coverData = meta.coverHref?.removePrefix("#")?.let { binaries[it] }
            val chapters = listOf(Chapter("", body.blocks))
            return Doc(chapters, Meta(meta.title(), meta.author(), coverData), body.toc,
                Resources { href -> binaries[href.removePrefix("#")] })
        }
    }

    /** Collects <title-info> book-title/authors + coverpage href. */
    private class MetaCollector {
        private val title = StringBuilder()
        private val authors = ArrayList<Array<StringBuilder>>() // [first,middle,last,nick]
        var coverHref: String? = null
            private set
        private var authorOpen = false

        /**
         * The current element is last on the stack, so its parent is second to last.
         */
        private fun parent(stack: List<String>) = stack.getOrNull(stack.size - 2)

        /**
         * An author is only opened as a direct child of title-info, and only the first coverpage
         * image href is kept.
         */
        fun start(name: String, stack: List<String>, hrefVal: String?) {
            when (name) {
                "author" -> if (parent(stack) == "title-info") { authors += arrayOf(StringBuilder(), StringBuilder(), StringBuilder(), StringBuilder()); authorOpen = true }
                "image" -> if (stack.contains("coverpage") && coverHref == null) coverHref = hrefVal
            }
        }

        fun end(name: String, stack: List<String>) {
            if (name == "author") authorOpen = false
        }

        fun text(ch: CharArray, s: Int, n: Int, stack: List<String>) {
            val cur = stack.lastOrNull() ?: return
            if (cur == "book-title" && parent(stack) == "title-info") { title.append(ch, s, n); return }
            // Name parts count only as direct children of an open author.
            if (authorOpen && parent(stack) == "author") {
                val i = when (cur) { "first-name" -> 0; "middle-name" -> 1; "last-name" -> 2; "nickname" -> 3; else -> return }
                authors.last()[i].append(ch, s, n)
            }
        }

        fun title() = title.toString().clean()
        /**
         * First, middle and last names are joined with spaces, and the nickname is used only when
         * all three are empty. Empty authors are dropped, and the rest are joined with ", ". For
         * example, "Ivan"+"Petrov" and a nickname-only "ip" give "Ivan Petrov, ip".
         */
        fun author() = authors.map { arrayOf(it[0].clean(), it[1].clean(), it[2].clean()).filter { p -> p.isNotEmpty() }.joinToString(" ").ifEmpty { it[3].clean() } }
            .filter { it.isNotEmpty() }.joinToString(", ")
        /**
         * Collapses whitespace runs into single spaces and trims both ends.
         */
        private fun CharSequence.clean() = toString().split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")
    }
}
