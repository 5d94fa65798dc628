package com.dorlarex.feeds.core.feed

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import kotlin.text.Charsets

/** Decodes raw feed bytes to text, honoring the declared charset. */
object Decoding {
    private val WINDOWS_1252: Charset = Charset.forName("windows-1252")
    // ASCII-region only: a declaration sits within the first few hundred bytes, and Latin-1
    // reads those 1:1, so this is insensitive to the (unknown) payload charset and never throws.
    private val DECL_ENCODING = Regex("""^\s*<\?xml[^>]*?encoding\s*=\s*["']([A-Za-z0-9._:-]+)["']""")
    private val CT_CHARSET = Regex("""charset\s*=\s*["']?([A-Za-z0-9._:-]+)""", RegexOption.IGNORE_CASE)

    fun decode(bytes: ByteArray, contentType: String?): String {
        // A byte order mark overrides any declared charset and is left out of the text.
        bom(bytes)?.let { (cs, skip) ->
            return String(bytes, skip, bytes.size - skip, cs)
        }
        // UTF-16 without a BOM: a leading null higher-order byte means no ASCII-led tag can open
        // the doc, so there is no declaration to recover—guess UTF-16 by byte order.
        if (bytes.size >= 4) {
            if (bytes[0] == 0.toByte() && bytes[1] == '<'.code.toByte()) return String(bytes, Charsets.UTF_16BE)
            if (bytes[0] == '<'.code.toByte() && bytes[1] == 0.toByte()) return String(bytes, Charsets.UTF_16LE)
        }
        val head = String(bytes, 0, minOf(bytes.size, 512), Charsets.ISO_8859_1)
        // The in-document declaration is tried before the Content-Type charset, and an unknown
        // name moves on to the next.
        val candidates = listOfNotNull(
            DECL_ENCODING.find(head)?.groupValues?.get(1),
            contentType?.let { CT_CHARSET.find(it)?.groupValues?.get(1) }
        )
        for (name in candidates) {
            // Text reaching here starts ASCII-compatible, so a UTF-16 or UTF-32 label cannot
            // describe it and the next candidate is tried.
            if (name.lowercase().startsWith("utf-16") || name.lowercase().startsWith("utf-32")) continue
            charset(name)?.let { cs ->
                return if (cs == Charsets.UTF_8) utf8OrLegacy(bytes) else String(bytes, cs)
            }
        }
        return utf8OrLegacy(bytes)
    }

    private fun bom(b: ByteArray): Pair<Charset, Int>? = when {
        b.size >= 3 && b[0] == 0xEF.toByte() && b[1] == 0xBB.toByte() && b[2] == 0xBF.toByte() ->
            Charsets.UTF_8 to 3
        b.size >= 2 && b[0] == 0xFE.toByte() && b[1] == 0xFF.toByte() -> Charsets.UTF_16BE to 2
        b.size >= 2 && b[0] == 0xFF.toByte() && b[1] == 0xFE.toByte() -> Charsets.UTF_16LE to 2
        else -> null
    }

    // Latin-1 and ASCII labels are read as windows-1252; other names go to the JDK, unknown ones give null.
    private fun charset(name: String): Charset? = when (name.lowercase()) {
        "iso-8859-1", "latin-1", "latin1", "us-ascii", "ascii" -> WINDOWS_1252
        else -> try {
            Charset.forName(name)
        } catch (_: Exception) {
            null
        }
    }

    private fun utf8OrLegacy(bytes: ByteArray): String =
        try {
            // REPORT makes any malformed sequence throw, so a non-UTF-8 document is decoded whole
            // as windows-1252 instead of partly replaced.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString()
        } catch (_: CharacterCodingException) {
            String(bytes, WINDOWS_1252)
        }
}
