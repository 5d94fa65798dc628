/*
 * Converts between OPML bytes and a flat list of OpmlFeed records that carry folder breadcrumbs,
 * and back again. Reading decodes the bytes, parses them as XML and walks outline elements
 * depth-first from body, building up folder labels and skipping repeated feed URLs. Writing first
 * rebuilds a tree of Folder nodes from each feed's breadcrumb, then writes it out as nested
 * outline elements, escaping every value by hand.
 */
package com.dorlarex.feeds.core.opml

import com.dorlarex.feeds.core.OpmlFeed
import com.dorlarex.feeds.core.feed.Decoding
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.parser.Parser

/**
 * OPML 2.0 import + export: Jsoup's XML parser for reading foreign files, a hand-rolled
 * builder for writing.
 *
 * Import maps nested `<outline>`s to breadcrumb folders, so folder structure survives the trip
 * to other readers.
 */
object Opml {

    fun read(bytes: ByteArray): List<OpmlFeed> {
        // A leading BOM, blank lines or indentation are stripped so nothing appears as text ahead
        // of the XML declaration.
        val xml = Decoding.decode(bytes, null).trimStart('\uFEFF', ' ', '\t', '\r', '\n')
        val doc = Jsoup.parse(xml, "", Parser.xmlParser())
        // When there is no body, the walk starts at the document itself, which reaches only
        // outline elements at its top level.
        val body = doc.allElements.firstOrNull { it.normalName() == "body" }
        val feeds = ArrayList<OpmlFeed>()
        // Dedupe by url (first occurrence keeps its folder breadcrumb).
        walk(HashSet(), feeds, body ?: doc, emptyList())
        return feeds
    }

    /**
     * An outline with a non-empty xmlUrl is a feed, and any other outline is a folder. A labelled
     * folder adds its name to the breadcrumb, while an unlabelled one passes its parent's
     * breadcrumb through unchanged. Non-outline children are neither kept nor descended into.
     */
    private fun walk(seen: HashSet<String>, out: ArrayList<OpmlFeed>, el: Element, folders: List<String>) {
        for (child in el.children()) {
            if (child.normalName() != "outline") continue
            val url = attr(child, "xmlUrl")
            if (url.isNotEmpty()) {
                // A repeated URL is dropped, but its children are still walked below.
                if (seen.add(url)) {
                    // For example, title="" and text="News" gives "News"; if both are empty, the
                    // URL itself becomes the title.
                    val title = attr(child, "title").ifEmpty { attr(child, "text") }.ifEmpty { url }
                    out += OpmlFeed(url, title, attr(child, "htmlUrl"), folders)
                }
                // Child feeds inherit the parent's breadcrumb, not the feed's title.
                walk(seen, out, child, folders)   // weird-but-real: a feed with child feeds
            } else {
                val label = attr(child, "title").ifEmpty { attr(child, "text") }
                walk(seen, out, child, if (label.isEmpty()) folders else folders + label)
            }
        }
    }

    /**
     * Any whitespace run inside an attribute, such as "Tech\n   News", collapses to one space,
     * giving "Tech News".
     */
    private val WS = Regex("\\s+")

    /** Unescaped (Jsoup decodes entities), collapsed: folder names become names, not layout. */
    private fun attr(el: Element, name: String): String =
        el.attributes().getIgnoreCase(name).replace(WS, " ").trim()

    // --- write ---

    fun write(feeds: List<OpmlFeed>, title: String): String {
        // The nameless root is never written itself; only its entries are.
        val folder = Folder("")
        for (feed in feeds) {
            var f = folder
            // An existing subfolder with the same name is reused, so feeds with equal breadcrumbs
            // share one subtree; an empty breadcrumb leaves the feed at the root.
            for (name in feed.folders) f = f.folder(name)
            // Entries keep insertion order, so a subfolder sits where its first feed appeared.
            f.entries += feed
        }
        val sb = StringBuilder()
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<opml version=\"2.0\">\n  <head>\n")
        sb.append("    <title>").append(escape(title)).append("</title>\n  </head>\n  <body>\n")
        // Depth 2 gives the four-space indent that matches the outline's place inside body.
        writeFolder(sb, folder, 2)
        sb.append("  </body>\n</opml>\n")
        return sb.toString()
    }

    private fun writeFolder(sb: StringBuilder, folder: Folder, depth: Int) {
        val pad = "  ".repeat(depth)
        for (entry in folder.entries) {
            if (entry is Folder) {
                val name = escape(entry.name)
                sb.append(pad).append("<outline text=\"").append(name).append("\" title=\"").append(name)
                    .append("\">\n")
                writeFolder(sb, entry, depth + 1)
                sb.append(pad).append("</outline>\n")
            } else {
                // Folder.entries only ever receives Folder or OpmlFeed values, so this cast holds.
                entry as OpmlFeed
                val name = escape(entry.title)
                sb.append(pad).append("<outline type=\"rss\" text=\"").append(name)
                    .append("\" title=\"").append(name).append("\" xmlUrl=\"")
                    .append(escape(entry.xmlUrl)).append('"')
                // An empty htmlUrl leaves the attribute out entirely.
                if (entry.htmlUrl.isNotEmpty()) sb.append(" htmlUrl=\"").append(escape(entry.htmlUrl)).append('"')
                sb.append("/>\n")
            }
        }
    }

    /**
     * XML 1.0 attribute escaping; tab, CR and LF are written as refs, other control chars
     * and U+FFFE/U+FFFF are dropped.
     */
    private fun escape(s: String): String {
        val sb = StringBuilder(s.length + 16)
        // For example, Tom & "Jerry" becomes Tom &amp; &quot;Jerry&quot;, and a U+0001 character
        // vanishes. Surrogate halves pass through one by one, so pairs stay intact.
        for (c in s) when (c) {
            '&' -> sb.append("&amp;")
            '<' -> sb.append("&lt;")
            '>' -> sb.append("&gt;")
            '"' -> sb.append("&quot;")
            '\'' -> sb.append("&apos;")
            '\n' -> sb.append("&#10;")
            '\r' -> sb.append("&#13;")
            '\t' -> sb.append("&#9;")
            else -> if (c.code >= 0x20 && c.code != 0xFFFE && c.code != 0xFFFF) sb.append(c)
        }
        return sb.toString()
    }

    /**
     * A tree node used only by write; name lookup is exact and case-sensitive.
     */
    private class Folder(val name: String) {
        val entries = ArrayList<Any>()   // Folder or OpmlFeed, in order
        /**
         * This is a linear search for the first child folder with that name, and a new folder is
         * appended when none exists.
         */
        fun folder(n: String): Folder =
            entries.firstOrNull { it is Folder && it.name == n } as Folder?
                ?: Folder(n).also { entries += it }
    }
}
