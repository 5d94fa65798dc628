/*
 * Tests each book format end to end through Book.open, the same entry point the app uses: EPUB,
 * MOBI and AZW3, FB2, plain text and HTML, comic archives, single pictures and PDF, plus keeping
 * the reading place across a relayout and laying out web articles. Small helpers build the inputs
 * on the fly in a temporary folder. They draw PNG or JPEG pictures, pack zip archives and wrap
 * XHTML chapters. After opening, reflowable books need pixelsPerPoint and layout before their
 * pages, text, contents, links, pictures or search can be checked. The fixed-page formats are
 * checked directly by page size, render size and content box.
 */
package com.dorlarex.reader

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import com.dorlarex.feeds.ArticlePages
import com.dorlarex.feeds.Settings
import com.dorlarex.reader.data.Typography
import com.dorlarex.reader.engine.Book
import com.dorlarex.reader.engine.fb2.Fb2
import com.dorlarex.reader.engine.fixed.UnreadableBook
import com.dorlarex.reader.engine.model.Block
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** One test per job of the book engine, each through Book.open as the app opens books. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BookJobsTest {

    /**
     * Every file a test writes goes under this folder, which JUnit creates before each test and
     * deletes after it, so tests never see each other's files.
     */
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Paints a white picture with a black rectangle over its middle half, so inked() and
     * contentBox() have something to find. For 60×40 the rectangle runs from (15, 10) to (45, 30).
     */
    private fun png(w: Int, h: Int, format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG): ByteArray {
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        b.eraseColor(Color.WHITE)
        Canvas(b).drawRect(w / 4f, h / 4f, w * 3 / 4f, h * 3 / 4f, android.graphics.Paint().apply { color = Color.BLACK })
        // The quality of 90 only affects JPEG; PNG output is lossless and ignores it.
        return ByteArrayOutputStream().also { b.compress(format, 90, it) }.toByteArray()
    }

    /**
     * Entries are stored in list order, which lets the comic test prove that page order comes from
     * the names and not from the archive. A ByteArray body is written as is, and any other body as
     * the UTF-8 bytes of its toString().
     */
    private fun zip(name: String, entries: List<Pair<String, Any>>): File {
        val f = tmp.newFile(name)
        // use() closes the stream, which writes the zip's central directory; without it the file
        // could not be read back.
        ZipOutputStream(f.outputStream()).use { z ->
            for ((path, body) in entries) {
                z.putNextEntry(ZipEntry(path))
                z.write(if (body is ByteArray) body else body.toString().toByteArray())
            }
        }
        return f
    }

    /** Opens a book and lays it out on an 800×1200 view at 2 pixels per point. */
    private fun open(f: File): Book = Book.open(f).apply { pixelsPerPoint = 2f; layout(800, 1200, Typography()) }

    /**
     * Copies every pixel and reports whether any has a red channel under 128. White paper has red
     * 255, so only dark ink counts as drawn.
     */
    private fun inked(b: Bitmap): Boolean {
        val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        return px.any { Color.red(it) < 128 }
    }

    /**
     * The stylesheet link is relative to the text/ folder, so it only reaches
     * OEBPS/styles/book.css if the engine resolves hrefs against the chapter's own folder.
     */
    private fun xhtml(title: String, body: String) =
        """<?xml version="1.0" encoding="utf-8"?><html xmlns="http://www.w3.org/1999/xhtml"><head><title>$title</title>
        <link rel="stylesheet" href="../styles/book.css"/></head><body>$body</body></html>"""

    /** An EPUB with two chapters in text/, a picture in images/, CSS, and a nav or an NCX table of contents. */
    private fun epub(nav: Boolean): File = zip(if (nav) "nav.epub" else "ncx.epub", listOf(
        "mimetype" to "application/epub+zip",
        "META-INF/container.xml" to """<container><rootfiles><rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>""",
        "OEBPS/content.opf" to """<?xml version="1.0"?><package xmlns="http://www.idpf.org/2007/opf" version="3.0">
            <metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:title>Harbour Lights</dc:title><dc:creator>Ada Vane</dc:creator></metadata>
            <manifest><item id="c1" href="text/one.xhtml" media-type="application/xhtml+xml"/>
            <item id="c2" href="text/two%20b.xhtml" media-type="application/xhtml+xml"/>
            <item id="css" href="styles/book.css" media-type="text/css"/><item id="dot" href="images/dot.png" media-type="image/png"/>
            ${if (nav) """<item id="nav" href="nav.xhtml" media-type="application/xhtml+xml" properties="nav"/>"""
              else """<item id="ncx" href="toc.ncx" media-type="application/x-dtbncx+xml"/>"""}</manifest>
            <spine toc="ncx"><itemref idref="c1"/><itemref idref="c2"/></spine></package>""",
        "OEBPS/nav.xhtml" to """<html xmlns:epub="http://www.idpf.org/2007/ops"><body><nav epub:type="landmarks"><ol><li><a href="text/one.xhtml">Start</a></li></ol></nav>
            <nav epub:type="toc"><ol><li><a href="text/one.xhtml">The Quay</a><ol><li><a href="text/two%20b.xhtml#lamp">The Lamp</a></li></ol></li></ol></nav></body></html>""",
        "OEBPS/toc.ncx" to """<ncx><navMap><navPoint><navLabel><text>Quay (ncx)</text></navLabel><content src="text/one.xhtml"/></navPoint>
            <navPoint><navLabel><text>Lamp (ncx)</text></navLabel><content src="text/two%20b.xhtml"/></navPoint></navMap></ncx>""",
        "OEBPS/styles/book.css" to "h1 { font-size: 2em; text-align: center } .lead { font-weight: bold }",
        "OEBPS/images/dot.png" to png(60, 40),
        "OEBPS/text/one.xhtml" to xhtml("One", """<h1>The Quay</h1><p class="lead">Gulls wheeled over the grey water of the quay.</p>
            <p>Go to <a href="two%20b.xhtml#lamp">the lamp</a> now.</p><p><img src="../images/dot.png" alt="a dot picture"/></p>"""),
        "OEBPS/text/two b.xhtml" to xhtml("Two", """<h1 id="lamp">The Lamp</h1><p>The keeper lit the amber lamp at dusk.</p>"""),
    ))

    /**
     * Each chapter fits on one 800×1200 page, so the two spine items give exactly two pages, and
     * both contents entries and the cross-chapter link land on pages 0 and 1. The second chapter's
     * href is percent-encoded, so it must be decoded to match the zip entry "two b.xhtml".
     */
    @Test fun epubOpensWithMetadataPagesTextTocLinksAndSearch() {
        val book = Book.open(epub(nav = true))
        assertEquals("Harbour Lights", book.title)
        assertEquals("Ada Vane", book.author)
        book.pixelsPerPoint = 2f
        // The first layout builds the pages and returns true. The second call, with the same size
        // and typography, returns false because there is nothing to redo.
        assertTrue(book.layout(800, 1200, Typography()))
        assertFalse(book.layout(800, 1200, Typography()))
        assertEquals(2, book.pageCount)
        assertTrue(inked(book.render(0, 1f)))
        assertTrue(book.text(0).contains("Gulls wheeled over the grey water of the quay."))
        assertEquals(listOf("The Quay" to 0, "The Lamp" to 1), book.toc().map { it.title to it.page })
        // The nav nests "The Lamp" inside "The Quay", so its depth is 1. The landmarks nav is not
        // part of the contents.
        assertEquals(listOf(0, 1), book.toc().map { it.depth })
        // Page 0's only link targets #lamp in the second chapter, so every link box on it leads to
        // page 1.
        assertEquals(listOf(1), book.links(0).map { it.page }.distinct())
        assertEquals(1, book.pictures(0).size)
        // Search looks at one page only: "amber" is on page 1, so searching page 0 finds nothing.
        assertEquals(1, book.search(1, "amber lamp").size)
        assertTrue(book.search(0, "amber").isEmpty())
        // Without a nav document the NCX gives the contents.
        assertEquals(listOf("Quay (ncx)" to 0, "Lamp (ncx)" to 1), open(epub(nav = false)).toc().map { it.title to it.page })
    }

    /**
     * Copies a classpath resource into the temporary folder, because Book.open takes a File.
     * getResourceAsStream returns null for an unknown name, and the !! then fails the test at
     * once.
     */
    private fun resource(name: String): File =
        File(tmp.root, name).also { f -> javaClass.getResourceAsStream(name)!!.use { f.writeBytes(it.readBytes()) } }

    /**
     * MOBI and AZW3 both report the format "mobi". Their text is joined across all pages because
     * the tests do not assume which page holds a sentence.
     */
    @Test fun mobiAndAzw3OpenWithTitleTextAndToc() {
        for (name in listOf("book.mobi", "book.azw3")) {
            val book = open(resource(name))
            assertEquals("Harbour Lights", book.title)
            assertEquals("mobi", book.format)
            val text = (0 until book.pageCount).joinToString("\n") { book.text(it) }
            assertTrue(name, text.contains("Gulls wheeled over the grey water of the quay."))
            assertTrue(name, text.contains("The keeper lit the amber lamp at dusk."))
            assertEquals(name, listOf("The Quay", "The Lamp"), book.toc().map { it.title })
        }
    }

    /**
     * The file is written and declared in windows-1251, so the parser must honour the XML
     * declaration.
     */
    @Test fun fb2OpensWithTitleAuthorChaptersStylesAndPicture() {
        val pic = Base64.getEncoder().encodeToString(png(20, 20))
        val f = tmp.newFile("tale.fb2")
        f.writeText("""<?xml version="1.0" encoding="windows-1251"?>
            <FictionBook xmlns:l="http://www.w3.org/1999/xlink"><description><title-info>
            <author><first-name>Ada</first-name><last-name>Vane</last-name></author><book-title>Salt  Tale</book-title></title-info></description>
            <body><section><title><p>One</p></title><p>A <strong>bold</strong> and <emphasis>slanted</emphasis> word.</p><image l:href="#pic"/></section>
            <section><title><p>Two</p></title><p>Ending <image l:href="#pic"/> here <image l:href="#pic"/>.</p></section></body>
            <binary id="pic" content-type="image/png">$pic</binary></FictionBook>""", charset("windows-1251"))
        val book = Book.open(f)
        // The two spaces in the book-title collapse to one.
        assertEquals("Salt Tale", book.title)
        assertEquals("Ada Vane", book.author)
        assertEquals(listOf("One", "Two"), book.toc().map { it.title })
        // Fb2.open returns the parsed document model beneath Book, so run styles and image blocks
        // can be checked directly.
        val doc = Fb2.open(f)
        val runs = doc.chapters.flatMap { it.blocks }.filterIsInstance<Block.Paragraph>().flatMap { it.runs }
        assertTrue(runs.single { it.text == "bold" }.style.bold)
        assertTrue(runs.single { it.text == "slanted" }.style.italic)
        // Both pictures inside a paragraph follow it.
        val images = doc.chapters.flatMap { it.blocks }.filterIsInstance<Block.Image>()
        // Three images in all. One follows the first section's paragraph, and the two placed
        // inside the second paragraph are moved out after it.
        assertEquals(3, images.size)
        // Each image's "#pic" href must resolve to the embedded binary through the document's
        // resources.
        images.forEach { assertNotNull(doc.resources.read(it.href)) }

        // A FictionBook with a description but no body has nothing to read, so opening it throws
        // UnreadableBook.
        val empty = tmp.newFile("empty.fb2").apply { writeText("<FictionBook><description/></FictionBook>") }
        assertThrows(UnreadableBook::class.java) { Book.open(empty) }
    }

    /**
     * The text has CRLF line ends, a blank line between paragraphs, a run of spaces, a trailing
     * newline, and characters that look like markup.
     */
    @Test fun txtKeepsWordsAndMarkupCharactersAndHtmlHeadingsMakeToc() {
        val txt = tmp.newFile("notes.txt").apply { writeText("First line with <b> & it\r\n\r\nSecond   paragraph here\n") }
        val book = open(txt)
        // The "<b> & it" stays literal text. Paragraphs join with a single "\n", the triple space
        // collapses to one, and the trailing newline is dropped.
        assertEquals("First line with <b> & it\nSecond paragraph here", book.text(0))

        // The .htm name makes this HTML. Only headings with an id enter the contents: h1 is depth
        // 0, h2 is depth 1, and the untagged h2 is left out.
        val html = tmp.newFile("notes.htm").apply {
            writeText("<html><head><title>Notes</title></head><body><h1 id='a'>Alpha</h1><p>x</p><h2 id='b'>Beta</h2><p>y</p><h2>Untagged</h2></body></html>")
        }
        val doc = Book.open(html)
        assertEquals("Notes", doc.title)
        assertEquals(listOf("Alpha" to 0, "Beta" to 1), doc.toc().map { it.title to it.depth })
    }

    /**
     * The archive stores p10, p2, p1. The page widths 30, 31, 32 prove natural order p1, p2, p10.
     * The .txt entry and the hidden picture in dir/ are not pages, which leaves 3.
     */
    @Test fun cbzPagesFollowNaturalNameOrderAndAPictureIsOnePage() {
        val cbz = zip("comic.cbz", listOf("p10.png" to png(32, 40), "p2.png" to png(31, 40), "p1.png" to png(30, 40),
            "notes.txt" to "not a page", "dir/.hidden.png" to png(5, 5)))
        val book = Book.open(cbz)
        assertEquals(3, book.pageCount)
        assertFalse(book.isReflowable)
        assertEquals(listOf(30f, 31f, 32f), (0 until 3).map { book.pageSize(it).width() })
        // Page 2 is p10 at 32×40. At scale 2 it renders 64×80.
        val page = book.render(2, 2f)
        assertEquals(64 to 80, page.width to page.height)
        assertTrue(inked(page))

        // A ".jpeg" name is reported as format "jpg", and a single picture is a one-page book at
        // its own pixel size.
        val jpg = tmp.newFile("photo.jpeg").apply { writeBytes(png(50, 70, Bitmap.CompressFormat.JPEG)) }
        val single = Book.open(jpg)
        assertEquals("jpg", single.format)
        assertEquals(1, single.pageCount)
        assertEquals(50f to 70f, single.pageSize(0).let { it.width() to it.height() })
        assertTrue(inked(single.render(0, 1f)))
        val box = single.contentBox(0)!!
        // On a 50-wide picture the black rectangle spans 12.5 to 37.5, so the content box's edges
        // must fall within a few pixels of those.
        assertTrue(box.left in 10f..15f && box.right in 35f..40f)
    }

    /**
     * The first page has no MediaBox of its own and inherits 612×792 from its Pages parent. The
     * second page sets 420×595.
     */
    @Test fun pdfPagesComeFromTheRendererAndANonPdfIsRefused() {
        val pdf = tmp.newFile("two.pdf").apply {
            writeText("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n" +
                "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 612 792] >> endobj\n" +
                "3 0 obj << /Type /Page /Parent 2 0 R >> endobj\n" +
                "4 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 420 595] >> endobj\n" +
                "trailer << /Root 1 0 R >>\n%%EOF\n")
        }
        val book = Book.open(pdf)
        assertEquals(2, book.pageCount)
        assertEquals(612f to 792f, book.pageSize(0).let { it.width() to it.height() })
        assertEquals(420f to 595f, book.pageSize(1).let { it.width() to it.height() })
        val page = book.render(1, 0.5f)
        // At scale 0.5 page 1 is 210 × 297.5, and the height comes out as 298.
        assertEquals(210 to 298, page.width to page.height)
        // PDF pages give no content box.
        assertEquals(null, book.contentBox(1))
        book.close()

        // A file named .pdf without the %PDF header is refused, and the error message names the
        // missing header.
        val fake = tmp.newFile("fake.pdf").apply { writeText("just some words, no header") }
        val e = assertThrows(UnreadableBook::class.java) { Book.open(fake) }
        assertTrue(e.message!!.contains("%PDF"))
    }

    @Test fun placeIsKeptAcrossARelayoutAtAnotherSize() {
        val words = "harbour lantern keeper gull quay amber dusk tide rope anchor".split(' ')
        val txt = tmp.newFile("long.txt").apply {
            // 60 paragraphs of 40 words. The index (it * 7 + p) % 10 reorders the ten words in
            // every paragraph, so a passage of a few words can be told apart.
            writeText((1..60).joinToString("\n") { p -> "Paragraph $p: " + (0 until 40).joinToString(" ") { words[(it * 7 + p) % 10] } + "." })
        }
        val book = Book.open(txt)
        book.layout(600, 800, Typography(fontSize = 11f))
        val before = book.pageCount
        // The token and the word anchor are both taken from page 5 at font size 11, before the
        // larger font moves the text.
        val token = book.tokenFor(5)
        val anchor = book.pageAnchor(5)
        assertTrue(anchor.split(' ').size >= 3)
        book.layout(600, 800, Typography(fontSize = 16f))
        assertTrue(book.pageCount > before)
        val page = book.pageFor(token)
        // The token alone only gets near the old place. The anchor is then searched for from that
        // page, and must be found on it or on the page after.
        val found = book.locate(anchor, page)
        assertTrue("$found vs $page", found >= 0 && found - page in 0..1)
        // The passage can be split by a page break, in which case runsAcross checks the joined
        // ends of the two pages.
        assertTrue(book.search(found, anchor).isNotEmpty() ||
            Book.Anchors.runsAcross(book.text(found), book.text(found + 1), anchor))
    }

    @Test fun articlePagesLayOutHeadingPictureAndFragmentLink() {
        val html = "<h1><a href='#end'>Field Notes</a></h1><p>Read it first, or <a href='https://example.org/x'>elsewhere</a>.</p>" +
            "<p><img src='pic.png' width='120' height='80'></p><p id='end'>The end.</p>"
        val asked = ArrayList<String>()
        // The picture loader records every src it is asked for and returns a 120×80 PNG.
        val pages = ArticlePages(html, "Field Notes") { asked.add(it); png(120, 80) }
        assertTrue(pages.layout(1400, 2400, Settings.typography(RuntimeEnvironment.getApplication())))
        assertTrue(pages.count >= 1)
        val links = pages.links(0)
        // The heading links to the #end fragment inside the article, so it has no external
        // address. The other link keeps its web address.
        assertEquals(listOf<String?>(null, "https://example.org/x"), links.map { it.external }.distinct())
        assertTrue(links.first { it.external == null }.page in 0 until pages.count)
        // Articles are laid out without publisher styles, so the layout gives the heading its size.
        assertTrue(links[0].box.height() > 1.4f * links.last().box.height())
        assertEquals(1, pages.pictures(0).size)
        assertTrue(inked(pages.render(0)))
        // The loader may be asked more than once, so only the distinct names are compared.
        assertEquals(listOf("pic.png"), asked.distinct())
        assertTrue(pages.text(0).startsWith("Field Notes"))
    }
}
