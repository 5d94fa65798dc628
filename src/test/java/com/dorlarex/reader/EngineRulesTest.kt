/*
 * Checks the low-level rules the book engine rests on. These are the CSS cascade and value
 * parsing, HTML entity decoding, zip path arithmetic, text charset detection, PalmDoc and HuffCdic
 * decompression, the Kf7 link and image rewrite, and the word anchors used to keep the reading
 * place. Each test calls one engine object directly on small inputs written inline. Where a byte
 * layout is needed, as for HuffCdic, a helper packs it by hand.
 */
package com.dorlarex.reader

import com.dorlarex.reader.engine.Book
import com.dorlarex.reader.engine.css.Css
import com.dorlarex.reader.engine.css.Values
import com.dorlarex.reader.engine.epub.ZipPaths
import com.dorlarex.reader.engine.html.Html
import com.dorlarex.reader.engine.mobi.HuffCdic
import com.dorlarex.reader.engine.mobi.Kf7
import com.dorlarex.reader.engine.mobi.MobiException
import com.dorlarex.reader.engine.mobi.MobiIndex
import com.dorlarex.reader.engine.mobi.PalmDoc
import com.dorlarex.reader.engine.model.Block
import com.dorlarex.reader.engine.model.RunStyle
import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the book jobs rest on: CSS, entities, archive paths, text decoding, MOBI decompression, anchors. */
class EngineRulesTest {

    /**
     * Parses the HTML with the stylesheet, using a resource loader that finds nothing. It maps
     * each paragraph run's trimmed text to its style; if two runs share a text, associate keeps
     * the last one.
     */
    private fun styles(html: String, css: String, publisher: Boolean): Map<String, RunStyle> =
        Html.blocks(html, Css.parse(css), publisher, { null })
            .filterIsInstance<Block.Paragraph>().flatMap { it.runs }.associate { it.text.trim() to it.style }

    @Test fun cssCascadeAndTagDefaultsMakeRunStyles() {
        val html = """<div class="box"><p>one <em>two</em></p><em>three</em>
            <p class="n"><b id="k" style="font-size: 2em">four</b> <span>five</span> <small>six</small></p><h2>Head</h2></div>"""
        val css = """p em { font-style: normal; font-weight: 700 } .box > em { text-decoration: underline } #k { font-weight: normal }
            b { font-weight: bold !important } p.n span { font-size: 12px; font-family: "Mono Sans", serif } a:hover span { font-size: 3em }"""
        // "two" becomes bold, not italic, because "p em" overrides the em default. "three" is
        // italic from its tag plus underlined through ".box > em". For "four", "b" with !important
        // beats the id's normal weight, and the inline style gives size 2. "five" gets 12px, which
        // is 12 / 16 = 0.75 em. The "a:hover" rule never matches.
        val on = styles(html, css, true)
        assertEquals(RunStyle(bold = true), on["two"])
        assertEquals(RunStyle(italic = true, underline = true), on["three"])
        assertEquals(RunStyle(bold = true, size = 2f), on["four"])
        assertEquals(RunStyle(size = 0.75f, family = "Mono Sans"), on["five"])
        // <small> has size 1 / 1.2, compared with a tolerance since that value is not exact in a
        // float.
        assertEquals(1f / 1.2f, on.getValue("six").size, 1e-6f)
        assertEquals(RunStyle(bold = true, size = 1.4f), on["Head"])
        // Without publisher styles only the tags count, and headings keep size 1 for the layout.
        val off = styles(html, css, false)
        assertEquals(RunStyle(italic = true), off["two"])
        assertEquals(RunStyle(bold = true), off["four"])
        assertEquals(RunStyle(), off["Head"])
    }

    /**
     * Pixels divide by 16, so "24px" is 1.5. A percentage is taken of the third argument, so 50%
     * of 30 is 15. Unknown units give null, and a zero font size gives null. "12em" comes back as
     * 8, so large sizes are limited.
     */
    @Test fun cssValuesReduceToEmsOrNull() {
        assertEquals(1.5f, Values.length("24px", 1f, 30f))
        assertEquals(15f, Values.length("50%", 2f, 30f))
        assertNull(Values.length("3furlongs", 1f, 30f))
        assertNull(Values.fontSize("0", 1f))
        assertEquals(8f, Values.fontSize("12em", 1f))
        assertEquals(true, Values.bold("600", false))
        assertNull(Values.italic("sideways"))
        assertEquals("A B", Values.family("'A B', serif"))
    }

    /**
     * Each reference is decoded once, so "&amp;amp;" leaves "&amp;". Unknown names such as
     * "&bogus;" and a bare "&" stay as written. Numeric references above U+FFFF become a surrogate
     * pair.
     */
    @Test fun entitiesAreDecodedOnceAndUnknownOnesKept() {
        val root = Html.parse("""<title>T&amp;C</title><p title="a&amp;b &quot;c&quot;">x &lt;y&gt; &mdash;&hellip;&rsquo;&nbsp;&#65;&#x1F600; &bogus; &amp;amp; a&b</p><script>if (a &amp;&amp; b) {}</script>""")
        assertEquals("T&C", root.first("title")!!.text())
        val p = root.first("p")!!
        assertEquals("a&b \"c\"", p.attr("title"))
        assertEquals("x <y> —…’\u00a0A\uD83D\uDE00 &bogus; &amp; a&b", p.text())
        // Script bodies are not markup and keep their references as written.
        assertEquals("if (a &amp;&amp; b) {}", root.first("script")!!.text())
    }

    @Test fun zipPathsResolveAgainstTheirFolder() {
        // The fragment is dropped, "%20" is decoded, and ".." steps out of text/ to OEBPS/images/.
        assertEquals("OEBPS/images/a b.png", ZipPaths.resolve("OEBPS/text/one.xhtml", "../images/a%20b.png#top"))
        assertEquals("y.html", ZipPaths.resolve("content.opf", "./x/../y.html"))
        assertEquals("a/b/d", ZipPaths.normalize("/a//b/./c/../d"))
        assertEquals("", ZipPaths.dir("content.opf"))
        // For each folder and target, the relative path joined back onto the folder normalizes to
        // the same target, including from the root folder.
        for ((dir, path) in listOf("OEBPS" to "OEBPS/images/a.png", "OEBPS/text" to "OEBPS/images/a.png", "OEBPS" to "cover.png", "" to "x/y.png")) {
            assertEquals(path, ZipPaths.normalize("$dir/" + ZipPaths.relative(dir, path)))
        }
        assertEquals("../images/a.png", ZipPaths.relative("OEBPS/text", "OEBPS/images/a.png"))
        // Escapes that form valid UTF-8 join into one character. A lone "%", an invalid "%zz" and
        // "+" are all left as written.
        assertEquals("sec 1 — 100% %zz a+b", ZipPaths.percentDecode("sec%201 %E2%80%94 100% %zz a+b"))
        assertEquals("\u0000x%2", ZipPaths.percentDecode("\u0000x%2"))
    }

    /**
     * The order of checks is a byte-order mark first, then an XML declaration or meta charset,
     * then UTF-8. Bytes that are not valid UTF-8 still decode, as the windows-1252 case shows.
     */
    @Test fun textIsDecodedByBomThenDeclarationThenUtf8() {
        assertEquals("<p>é</p>", ZipPaths.decodeText(byteArrayOf(0xFF.toByte(), 0xFE.toByte()) + "<p>é</p>".toByteArray(Charsets.UTF_16LE)))
        val xml = "<?xml version='1.0' encoding='ISO-8859-1'?><p>é</p>"
        assertEquals(xml, ZipPaths.decodeText(xml.toByteArray(Charsets.ISO_8859_1)))
        val html = "<html><head><meta charset=\"windows-1251\"></head><body>Жук</body></html>"
        assertEquals(html, ZipPaths.decodeText(html.toByteArray(charset("windows-1251"))))
        assertEquals("<p>café</p>", ZipPaths.decodeText("<p>café</p>".toByteArray()))
        assertEquals("<p>café</p>", ZipPaths.decodeText("<p>café</p>".toByteArray(charset("windows-1252"))))
    }

    @Test fun palmDocExpandsLiteralsBackReferencesAndSpacePairs() {
        // "abc", a back reference 3 back of length 3, a space pair " d", then two escaped bytes.
        val data = byteArrayOf(0x61, 0x62, 0x63, 0x80.toByte(), 0x18, 0xE4.toByte(), 0x02, 0x80.toByte(), 0x81.toByte())
        assertArrayEquals("abcabc d".toByteArray() + byteArrayOf(0x80.toByte(), 0x81.toByte()), PalmDoc.decode(data))
        // The same back reference with no earlier output to copy from is refused with
        // MobiException.
        assertThrows(MobiException::class.java) { PalmDoc.decode(byteArrayOf(0x80.toByte(), 0x18)) }
    }

    /** One-bit codes: 0 is entry 0 of the dictionary, 1 is entry 1. */
    private fun huff(entry1: ByteArray, literal1: Boolean): HuffCdic {
        // The header gives the magic and three offsets. The 256-entry lookup table starts at 24
        // and the next table 1024 bytes later.
        val huff = ByteBuffer.allocate(24 + 1024 + 256).put("HUFF".toByteArray()).putInt(24).putInt(24).putInt(24 + 1024)
        huff.position(24)
        for (i in 0 until 256) huff.putInt((if (i < 128) 0 else 2) shl 8 or 0x80 or 1)
        val entries = listOf("ab".toByteArray() to true, entry1 to literal1)
        // The CDIC header is followed, from offset 16, by one two-byte offset per entry. Entry
        // data starts after those offsets, so "at" begins at 4.
        val cdic = ByteBuffer.allocate(64).put("CDIC".toByteArray()).putInt(16).putInt(2).putInt(1)
        var at = 4
        for ((i, e) in entries.withIndex()) {
            cdic.putShort(16 + i * 2, at.toShort())
            // Each entry holds its length, with the high bit marking it literal, followed by its
            // bytes.
            cdic.putShort(16 + at, ((if (e.second) 0x8000 else 0) or e.first.size).toShort())
            cdic.position(18 + at); cdic.put(e.first)
            at += 2 + e.first.size
        }
        return HuffCdic(huff.array(), listOf(cdic.array()))
    }

    @Test fun huffCdicExpandsLiteralAndNestedEntries() {
        // The byte 0x80 reads as one code 1 then seven codes 0, giving literal entry 1 ("cd") and
        // then entry 0 seven times.
        assertEquals("cd" + "ab".repeat(7), String(huff("cd".toByteArray(), true).decode(byteArrayOf(0x80.toByte()))))
        // A compressed entry is expanded again: byte 0x00 is eight codes of entry 0.
        assertEquals("ab".repeat(8) + "ab".repeat(7), String(huff(byteArrayOf(0), false).decode(byteArrayOf(0x80.toByte()))))
        // An entry that expands to itself is caught.
        assertThrows(MobiException::class.java) { huff(byteArrayOf(0xFF.toByte()), false).decode(byteArrayOf(0x80.toByte())) }
    }

    @Test fun kf7LinksPointAtAnchorsAndNumbersPastAnIntStayAsTheyAre() {
        // The filepos value 0000000040 becomes the link "#pos40", with a matching anchor inserted
        // into the text. recindex 00002 becomes "img2". Numbers too large for an Int leave their
        // tag exactly as written.
        val text = """<p>Go <a filepos=0000000040>on</a> or <a filepos=99999999999>off</a>.</p><p><img recindex="00002"><img recindex="99999999999"></p>"""
        val html = Kf7.build(text.toByteArray(Charsets.ISO_8859_1), MobiIndex.EMPTY).html
        assertTrue(html.contains("""<a href="#pos40">on</a>""") && html.contains("""<a id="pos40"></a>"""))
        assertTrue(html.contains("""<a filepos=99999999999>off</a>"""))
        assertTrue(html.contains("""<img src="img2"><img recindex="99999999999">"""))
    }

    @Test fun anchorsTakeAPassageOfWordsAndFollowItAcrossPages() {
        // The short first sentence "Yes." is skipped, and the anchor takes the next eight words,
        // ending before "and".
        val page = "Yes. The keeper lit the amber lamp at dusk and then went home, slowly; it was late."
        assertEquals("The keeper lit the amber lamp at dusk", Book.Anchors.ownAnchor(page))
        assertEquals("Two words", Book.Anchors.anchorOf("Yes. Two words!"))
        assertEquals(true, Book.Anchors.runsAcross("went to the amber", "lamp at dusk", "the amber lamp"))
        // splitAcross gives the part of the passage on each page. Line breaks and runs of spaces
        // between words do not stop the match.
        assertEquals("the amber" to "lamp", Book.Anchors.splitAcross("went to the\namber", "lamp  at dusk", "the amber lamp"))
        // The passage "three four" starts in the second string of the list, so the result is 1.
        assertEquals(1, Book.Anchors.startWithin(listOf("one two", "three four five"), "two three four five", "three four"))
    }
}
