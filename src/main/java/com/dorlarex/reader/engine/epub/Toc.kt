/*
 * Turns navigation documents into a flat list of TocEntry values in document order, with nesting
 * kept only as a depth number. fromNav picks one nav element and walks its nested lists, while
 * fromNcx walks navPoint elements recursively. Both hand each link to target, which resolves it
 * against the navigation file's own path and asks the caller's chapterAt to map the result to a
 * chapter index. An entry whose link cannot be mapped is still kept, with a null target.
 */
package com.dorlarex.reader.engine.epub

import com.dorlarex.reader.engine.html.Element
import com.dorlarex.reader.engine.html.Html
import com.dorlarex.reader.engine.model.Target
import com.dorlarex.reader.engine.model.TocEntry

/** Builds table-of-contents entries from EPUB 3 navigation documents and EPUB 2 NCX files. */
object Toc {

    /** Reads the table of contents from an EPUB 3 navigation document. */
    fun fromNav(text: String, navPath: String, chapterAt: (String) -> Int?): List<TocEntry> {
        val doc = Html.parse(text)
        val navs = doc.all("nav")
        // Prefers a nav whose epub:type tokens include toc, then one with role doc-toc, then
        // simply the first nav.
        val nav = navs.firstOrNull { "toc" in (it.attr("epub:type") ?: "").split(' ', '\t', '\n', '\r', '\u000C') }
            ?: navs.firstOrNull { it.attr("role") == "doc-toc" }
            ?: navs.firstOrNull()
            ?: return emptyList()

        // A list that is a direct child of the nav wins; otherwise the first ol found anywhere
        // inside it is used.
        val list = nav.elements.firstOrNull { it.name == "ol" || it.name == "ul" } ?: nav.first("ol") ?: return emptyList()
        val out = ArrayList<TocEntry>()
        walk(out, navPath, chapterAt, list, depth = 0)
        return out
    }

    private fun walk(out: ArrayList<TocEntry>, doc: String, chapterAt: (String) -> Int?, list: Element, depth: Int) {
        for (li in list.elements) {
            if (li.name != "li") continue
            // A span label without an href gives an entry with a null target.
            val anchor = li.elements.firstOrNull { it.name == "a" || it.name == "span" } ?: li.first("a")
            val title = anchor?.text().orEmpty()
            val href = anchor?.attr("href")
            // Untitled items add no entry, but their nested lists are still walked at depth + 1.
            if (title.isNotEmpty()) out.add(TocEntry(title, href?.let { target(it, doc, chapterAt) }, depth))
            // Nested entries are one level deeper.
            for (nested in li.elements) if (nested.name == "ol" || nested.name == "ul") walk(out, doc, chapterAt, nested, depth + 1)
        }
    }

    /** EPUB 2's `toc.ncx` nests `navPoint` elements directly. */
    fun fromNcx(text: String, ncxPath: String, chapterAt: (String) -> Int?): List<TocEntry> {
        val map = Html.parse(text).first("navmap") ?: return emptyList()
        val out = ArrayList<TocEntry>()
        walkNcx(out, ncxPath, chapterAt, map, depth = 0)
        return out
    }

    private fun walkNcx(out: ArrayList<TocEntry>, doc: String, chapterAt: (String) -> Int?, parent: Element, depth: Int) {
        for (point in parent.elements) {
            if (point.local != "navpoint") continue
            val title = point.elements.firstOrNull { it.local == "navlabel" }
                ?.first("text")?.text().orEmpty()
            val src = point.elements.firstOrNull { it.local == "content" }
                ?.attr("src")
            if (title.isNotEmpty()) out.add(TocEntry(title, src?.let { target(it, doc, chapterAt) }, depth))
            walkNcx(out, doc, chapterAt, point, depth + 1)
        }
    }

    /** Resolves a table-of-contents link into a chapter position. */
    fun target(href: String, fromPath: String, chapterAt: (String) -> Int?): Target.Internal? {
        val ref = href.trim()
        // Links with a scheme point outside the book, so they get no internal target.
        if (ref.isEmpty() || Html.hasScheme(ref)) return null
        val hash = ref.indexOf('#')
        val file = if (hash < 0) ref else ref.substring(0, hash)
        val anchor = if (hash < 0) null else ref.substring(hash + 1).takeIf { it.isNotEmpty() }
        // A bare fragment such as "#sec2" leaves file empty, so it points into fromPath itself.
        val path = if (file.isEmpty()) fromPath else ZipPaths.resolve(fromPath, file)
        // A path that chapterAt cannot place makes the whole link null.
        val chapter = chapterAt(path) ?: return null
        return Target.Internal(chapter, anchor)
    }
}
