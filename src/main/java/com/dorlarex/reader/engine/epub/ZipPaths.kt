/*
 * Works with paths and text inside an EPUB archive. decodeText picks a charset from a byte-order
 * mark, an XML or meta declaration, or strict UTF-8, and falls back to windows-1252. resolve turns
 * an href from one file into an archive path by percent-decoding it, joining it to the file's
 * folder and normalizing. relative goes the other way, writing a path relative to a folder.
 */
package com.dorlarex.reader.engine.epub

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

/**
 * Paths inside the archive and the text of its files. Entry names are plain paths; hrefs
 * are URLs, so they are percent-decoded before they are matched. Nothing here throws.
 */
object ZipPaths {

    // The charset an XML declaration or an HTML <meta charset> names, read from a Latin-1 view
    // of the head.
    private val DECLARED = Regex("""^\s*<\?xml\s[^>]*?\bencoding\s*=\s*["']([A-Za-z][A-Za-z0-9._:-]*)["']""")
    /**
     * Unlike DECLARED, this matches anywhere in the head and ignores case, so a <meta charset>
     * line later in the head is found.
     */
    private val META = Regex("""<meta\s[^>]*?charset\s*=\s*["']?([A-Za-z][A-Za-z0-9._:-]*)""", RegexOption.IGNORE_CASE)

    /**
     * A file's bytes as text: a BOM first (and dropped), then the declared charset, then UTF-8.
     * UTF-8 that does not decode is read as windows-1252.
     */
    fun decodeText(bytes: ByteArray): String {
        // True when the file begins with exactly these bytes; a file shorter than the pattern
        // never matches.
        fun starts(vararg b: Int) = bytes.size >= b.size && b.indices.all { bytes[it] == b[it].toByte() }
        when {
            // A UTF-8, UTF-16BE or UTF-16LE byte-order mark fixes the charset and is cut off the
            // text.
            starts(0xEF, 0xBB, 0xBF) -> return String(bytes, 3, bytes.size - 3, Charsets.UTF_8)
            starts(0xFE, 0xFF) -> return String(bytes, 2, bytes.size - 2, Charsets.UTF_16BE)
            starts(0xFF, 0xFE) -> return String(bytes, 2, bytes.size - 2, Charsets.UTF_16LE)
        }
        // Latin-1 maps each byte to one char, so an ASCII declaration reads the same whatever the
        // real charset; only the first 1024 bytes are searched.
        val head = String(bytes, 0, minOf(bytes.size, 1024), Charsets.ISO_8859_1)
        val name = (DECLARED.find(head) ?: META.find(head))?.groupValues?.get(1)
        // An unknown or illegal name falls back to UTF-8.
        val charset = runCatching { name?.let { Charset.forName(it) } }.getOrNull() ?: Charsets.UTF_8
        // A declared charset other than UTF-8 decodes leniently, with no fallback.
        if (charset != Charsets.UTF_8) return String(bytes, charset)
        return try {
            // REPORT makes invalid bytes throw instead of becoming replacement characters, which
            // triggers the windows-1252 reading.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString()
        } catch (_: CharacterCodingException) {
            // The whole file is read again in the fallback charset.
            String(bytes, Charset.forName("windows-1252"))
        }
    }

    /** The folder of [path]: "OEBPS/content.opf" gives "OEBPS", "content.opf" gives "". */
    fun dir(path: String): String = path.substringBeforeLast('/', "")

    /** [path] without `.`, `..`, empty segments and a leading `/`. */
    fun normalize(path: String): String {
        // Example: "/OEBPS/./text/../img/a.png" gives "OEBPS/img/a.png". A ".." with nothing to
        // remove is dropped, so "../a" gives "a".
        val out = ArrayList<String>()
        for (part in path.split('/')) when (part) {
            "", "." -> {}
            ".." -> out.removeLastOrNull()
            else -> out.add(part)
        }
        return out.joinToString("/")
    }

    /** `%XX` escapes decoded as UTF-8; a malformed escape stays as written and `+` stays `+`. */
    fun percentDecode(s: String): String {
        // Strings without '%' are returned unchanged, without building a copy.
        if ('%' !in s) return s
        val out = StringBuilder()
        val bytes = ByteArrayOutputStream()
        var i = 0
        while (i < s.length) {
            // Both hex digits must exist and be valid; "a%2" and "%zz" keep the '%' as a literal
            // character.
            val hi = if (s[i] == '%' && i + 2 < s.length) hex(s[i + 1]) else -1
            val lo = if (hi >= 0) hex(s[i + 2]) else -1
            if (lo >= 0) {
                // Consecutive escapes collect as bytes, so a multi-byte sequence such as "%C3%A9"
                // decodes to one character.
                bytes.write(hi * 16 + lo)
                i += 3
                continue
            }
            // Pending bytes are decoded before the next literal character; bytes that are not
            // valid UTF-8 become replacement characters.
            if (bytes.size() > 0) { out.append(String(bytes.toByteArray(), Charsets.UTF_8)); bytes.reset() }
            out.append(s[i])
            i++
        }
        if (bytes.size() > 0) out.append(String(bytes.toByteArray(), Charsets.UTF_8))
        return out.toString()
    }

    /**
     * Uppercase digits work through lowercaseChar; any other character gives -1.
     */
    private fun hex(c: Char): Int = "0123456789abcdef".indexOf(c.lowercaseChar())

    /** [href] as an archive path, relative to the folder of [from], without its `#fragment`. */
    fun resolve(from: String, href: String): String {
        // Example: from "OEBPS/text/ch1.xhtml", "../img/a%20b.png#x" becomes "OEBPS/img/a b.png".
        val file = percentDecode(href.substringBefore('#'))
        val base = dir(from)
        // An href starting with "/" is taken from the archive root, and normalize drops its slash.
        return normalize(if (file.startsWith("/") || base.isEmpty()) file else "$base/$file")
    }

    /** [path] written relative to [dir], so that `normalize("$dir/" + relative(dir, path)) == path`. */
    fun relative(dir: String, path: String): String {
        // path is used as written; only dir is normalized.
        if (dir.isEmpty()) return path
        val from = normalize(dir).split('/').filter { it.isNotEmpty() }
        val to = path.split('/')
        var common = 0
        // to.size - 1 stops the file name from counting as a shared folder. Example: dir
        // "OEBPS/text" and path "OEBPS/img/a.png" share "OEBPS", giving "../img/a.png".
        while (common < from.size && common < to.size - 1 && from[common] == to[common]) common++
        return (List(from.size - common) { ".." } + to.drop(common)).joinToString("/")
    }
}
