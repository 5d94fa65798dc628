package com.dorlarex.reader.engine.epub

import com.dorlarex.reader.engine.css.Css
import com.dorlarex.reader.engine.css.Stylesheet
import com.dorlarex.reader.engine.html.Element
import com.dorlarex.reader.engine.html.Html
import com.dorlarex.reader.engine.model.Chapter
import com.dorlarex.reader.engine.model.Doc
import com.dorlarex.reader.engine.model.Meta
import com.dorlarex.reader.engine.model.Target
import java.io.File
import java.util.zip.ZipFile

/**
 * Builds a [Doc] from a `.epub` file.
 *
 * Everything here is synchronous and blocking: call it off the main thread.
 * A malformed book throws [EngineException] with a reader-facing message.
 */
object Epub {

    /**
     * Open [file].
     *
     * @param publisherStyles whether to apply the book's own stylesheets.
     */
    fun open(file: File, publisherStyles: Boolean): Doc {
        // Checked before opening, so a missing file gets its own message.
        if (!file.isFile) throw EngineException("not an EPUB: the file is missing")
        val zip = try {
            ZipFile(file)
        } catch (e: Exception) {
            raise("not an EPUB: not a zip archive, or a damaged one")
        }
        try {
            return read(zip, file, publisherStyles)
        } catch (e: EngineException) {
            throw e
        } catch (e: Exception) {
            raise("could not read this EPUB: ${e.message ?: e.javaClass.simpleName}")
        } finally {
            // The archive is closed on every path; the Doc gets the file itself through
            // ZipResources, not this open archive.
            zip.close()
        }
    }

    private fun read(zip: ZipFile, file: File, publisherStyles: Boolean): Doc {
        val files = ZipEntries(zip)

        val container = files.text("META-INF/container.xml")
            ?: raise("not an EPUB: no container.xml")
        val opfPath = Opf.pathFromContainer(container)
            ?: raise("not an EPUB: container.xml names no package file")
        val opf = files.text(opfPath)
            ?: raise("not an EPUB: the package file $opfPath is missing")

        val package_ = Opf.parse(opf, opfPath)
        if (package_.spine.isEmpty()) {
            raise("not an EPUB: the package has no reading order (empty spine)")
        }

        // A path is looked up exactly first, then case-insensitively.
        val exactIndex = HashMap<String, Int>()
        val foldedIndex = HashMap<String, Int>()
        // putIfAbsent keeps the first spine position when a path repeats, and the folded index
        // lets a link whose case differs still find its chapter.
        for ((i, item) in package_.spine.withIndex()) {
            exactIndex.putIfAbsent(item.path, i)
            foldedIndex.putIfAbsent(item.path.lowercase(), i)
        }
        fun chapterAt(path: String): Int? = exactIndex[path] ?: foldedIndex[path.lowercase()]

        val sheets = HashMap<String, Stylesheet>()

        val chapters = package_.spine.mapIndexed { index, item ->
            val document = Html.parse(files.text(item.path) ?: "")
            val ownStyle = chapterStyle(item.path, document, sheets, files, publisherStyles)
            val blocks = Html.blocks(
                document,
                ownStyle,
                publisherStyles,
                { href -> rewriteLink(href, item.path, index, ::chapterAt) },
                { src -> ZipPaths.relative(package_.dir, ZipPaths.resolve(item.path, src)) },
            )
            Chapter(item.path, blocks)
        }

        // Contents: the navigation document first; the NCX only when that
        // gives no entries.
        var contents = package_.navPath?.let { nav ->
            files.text(nav)?.let { Toc.fromNav(it, nav, ::chapterAt) }
        } ?: emptyList()
        // The NCX is tried when the nav is absent, unreadable or gives no entries.
        if (contents.isEmpty()) {
            contents = package_.ncxPath?.let { ncx ->
                files.text(ncx)?.let { Toc.fromNcx(it, ncx, ::chapterAt) }
            } ?: emptyList()
        }

        val cover = package_.coverPath?.let { files.bytes(it) }

        return Doc(
            chapters,
            Meta(package_.title, package_.author, cover),
            contents,
            ZipResources(file, package_.dir),
        )
    }

    /**
     * A chapter's stylesheet: its head styles, inline and linked, in the
     * order the head names them.
     *
     * A shared stylesheet is parsed once for the book.  A missing one counts
     * as empty.
     */
    private fun chapterStyle(
        chapterPath: String,
        document: Element,
        sheets: HashMap<String, Stylesheet>,
        files: ZipEntries,
        enabled: Boolean,
    ): Stylesheet {
        if (!enabled) return Stylesheet.EMPTY
        var style = Stylesheet.EMPTY
        for (head in Html.headStyles(document)) {
            val sheet = when (head) {
                is Html.HeadStyle.Inline -> Css.parse(head.css)
                is Html.HeadStyle.Linked -> {
                    // A remote stylesheet is not fetched.
                    if (Html.hasScheme(head.href)) {
                        Stylesheet.EMPTY
                    } else {
                        val path = ZipPaths.resolve(chapterPath, head.href)
                        // Keyed by resolved path, so chapters sharing a sheet parse it once; a
                        // missing file is cached as empty and not looked up again.
                        sheets.getOrPut(path) { files.text(path)?.let(Css::parse) ?: Stylesheet.EMPTY }
                    }
                }
            }
            // Later head styles come after earlier ones and so win ties.
            style += sheet
        }
        return style
    }

    /**
     * A link href as the renderer sees it.
     *
     * - `#fragment`           → an anchor in [chapterIndex]
     * - `https://…`           → an outside destination, for the reader to offer
     * - anything else         → resolved against [fromPath] as a book path
     */
    private fun rewriteLink(
        href: String,
        fromPath: String,
        chapterIndex: Int,
        chapterAt: (String) -> Int?,
    ): Target? {
        val h = href.trim()
        if (h.isEmpty()) return null
        if (h.startsWith("#")) {
            // A bare "#" targets the chapter with no anchor.
            return Target.Internal(chapterIndex, h.substring(1).takeIf { it.isNotEmpty() })
        }
        if (Html.hasScheme(h)) return Target.External(h)
        return Toc.target(h, fromPath, chapterAt)
    }

    /**
     * Returns Nothing, so it can end an elvis expression.
     */
    private fun raise(message: String): Nothing = throw EngineException(message)
}
