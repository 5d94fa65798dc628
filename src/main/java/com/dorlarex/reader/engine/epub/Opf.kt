package com.dorlarex.reader.engine.epub

import com.dorlarex.reader.engine.html.Element
import com.dorlarex.reader.engine.html.Html

/**
 * The EPUB's OPF package document: the manifest (every packaged resource), the
 * spine (the default reading order), descriptive metadata, and the navigation
 * documents.
 */
class Opf(
    /** Absolute path of this OPF within the archive. */
    val path: String,
    val items: Map<String, Item>,
    /** Reading order; entries are unique. */
    val spine: List<Item>,
    val title: String,
    val author: String,
    /** Absolute path of the cover image, if declared. */
    val coverPath: String?,
    /** Absolute path of the EPUB 3 navigation document, if present. */
    val navPath: String?,
    /** Absolute path of the EPUB 2 navigation document, if present. */
    val ncxPath: String?,
) {
    /** A resource declared in the manifest. */
    class Item(
        val id: String,
        /** The href exactly as written. */
        val href: String,
        /** The same reference resolved against the OPF's path. */
        val path: String,
        val mediaType: String,
        val properties: Set<String>,
    )

    /** The directory holding the OPF. */
    val dir: String get() = ZipPaths.dir(path)

    companion object {
        /**
         * Reads the path of the OPF package document out of `META-INF/container.xml`.
         *
         * A container may carry several rootfiles; the one declared as an OPF package
         * wins whenever one is present. A rootfile with no path is skipped.
         */
        fun pathFromContainer(containerXml: String): String? {
            val rootfiles = Html.parse(containerXml).all("rootfile")
            fun hasPath(e: Element) = !e.attr("full-path").isNullOrBlank()

            val rootfile = rootfiles.firstOrNull {
                it.attr("media-type")?.trim()
                    ?.equals("application/oebps-package+xml", ignoreCase = true) == true && hasPath(it)
            } ?: rootfiles.firstOrNull { hasPath(it) } ?: return null

            return ZipPaths.normalize(ZipPaths.percentDecode(rootfile.attr("full-path")!!.trim()))
        }

        fun parse(text: String, path: String): Opf {
            val root = Html.parse(text).let { doc -> doc.first("package") ?: doc }

            val items = LinkedHashMap<String, Item>()
            for (el in root.first("manifest")?.all("item").orEmpty()) {
                val id = el.attr("id")?.trim() ?: continue
                val href = el.attr("href")?.trim() ?: continue
                if (id.isEmpty() || href.isEmpty()) continue
                items[id] = Item(
                    id = id,
                    href = href,
                    path = ZipPaths.resolve(path, href),
                    mediaType = el.attr("media-type")?.trim()?.lowercase().orEmpty(),
                    properties = el.attr("properties")?.split(' ', '\t', '\n', '\r', '\u000C')?.filter { it.isNotEmpty() }?.toSet()
                        .orEmpty(),
                )
            }

            val spine = ArrayList<Item>()
            for (el in root.first("spine")?.all("itemref").orEmpty()) {
                val id = el.attr("idref")?.trim() ?: continue
                val item = items[id] ?: continue
                // A chapter is read exactly once no matter how often it is cited.
                if (spine.none { it === item }) spine.add(item)
            }

            val metadata = root.first("metadata")
            val title = metadata?.first("title")?.text() ?: root.first("title")?.text().orEmpty()
            val author = metadata?.first("creator")?.text().orEmpty()

            val coverId = metadata?.all("meta")
                ?.firstOrNull { it.attr("name")?.trim().equals("cover", ignoreCase = true) }
                ?.attr("content")?.trim()
            val cover = items[coverId]?.takeIf { it.mediaType.startsWith("image/") || it.mediaType.isEmpty() }
                ?: items.values.firstOrNull { "cover-image" in it.properties }
                ?: items.values.firstOrNull { it.id.equals("cover", true) && it.mediaType.startsWith("image/") }

            val nav = items.values.firstOrNull { "nav" in it.properties }
            val ncx = items[root.first("spine")?.attr("toc")?.trim()]
                ?: items.values.firstOrNull { it.mediaType == "application/x-dtbncx+xml" }

            return Opf(path, items, spine, title, author, cover?.path, nav?.path, ncx?.path)
        }
    }
}
