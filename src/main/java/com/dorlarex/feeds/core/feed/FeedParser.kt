package com.dorlarex.feeds.core.feed

import com.dorlarex.feeds.core.ParsedFeed
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.parser.Parser
import java.security.MessageDigest

/**
 * Feed parsing: detects RSS, RDF, Atom or JSON feeds and hands them to the matching reader.
 */
internal object FeedParser {

    private val FEED_ROOTS = setOf("rss", "channel", "feed", "rdf:rdf")

    fun parse(bytes: ByteArray, baseUrl: String, contentType: String? = null): ParsedFeed {
        // The byte-order mark and leading whitespace are trimmed so the first-character checks
        // below see "{" or "<".
        val raw = Decoding.decode(bytes, contentType)
            .trimStart('\uFEFF', ' ', '\t', '\r', '\n')
        if (raw.isEmpty()) throw NotAFeed("The response is empty, not a feed")

        val jsonHint = contentType?.lowercase()?.contains("json") == true
        // A leading "{" means JSON whatever the content type. A json content type only counts when
        // the body does not start with "<", so XML labelled json still goes to the XML path.
        if (raw.startsWith("{") || (jsonHint && !raw.startsWith("<"))) {
            return JsonFeedReader.read(raw, baseUrl)
        }
        if (!raw.startsWith("<")) throw NotAFeed("The response is plain text, not a feed")

        val doc: Document = Jsoup.parse(raw, "", Parser.xmlParser())
        doc.outputSettings().prettyPrint(false)  // no indentation text nodes inside item markup
        var root = doc.children().firstOrNull() ?: throw NotAFeed("The response has no XML elements, not a feed")
        // An html root is kept, so the page is reported as HTML rather than swapped for a later
        // feed-like element.
        if (root.normalName() !in FEED_ROOTS && root.normalName() != "html") {
            // the first element may not be the feed root; prefer a later one that is
            root = doc.children().firstOrNull { it.normalName() in FEED_ROOTS } ?: root
        }
        val rootName = root.normalName()
        // Drops a namespace prefix: "rdf:rdf" gives "rdf", "atom:feed" gives "feed". A name
        // without a colon stays whole.
        val rootLocal = rootName.substringAfter(':')

        return when {
            rootName == "rss" || rootName == "channel" -> XmlFeedReader.rss(root, baseUrl)
            rootLocal == "rdf" -> XmlFeedReader.rdf(root, baseUrl)
            rootLocal == "feed" -> XmlFeedReader.atom(root, baseUrl)
            rootName == "html" || rootName == "head" || rootName == "body" ->
                throw NotAFeed("This is an HTML web page, not a feed")
            // Catches HTML whose first element is not html, head or body.
            doc.documentType()?.name()?.equals("html", true) == true ->
                throw NotAFeed("This is an HTML web page, not a feed")
            rootLocal == "opml" -> throw NotAFeed("This is an OPML subscription list, not a feed")
            else -> throw NotAFeed("This is an XML document <${root.tagName()}>, not a feed")
        }
    }

    /** stable item identity from feed-provided data. hashed, so ids never grow with content size. */
    fun itemId(title: String, date: String, text: String = ""): String {
        // Title and date win, and text is used only when both are blank. For example, title "A"
        // with an empty date hashes "A\n".
        val base = if (title.isNotBlank() || date.isNotBlank()) "$title\n$date" else text
        val digest = MessageDigest.getInstance("SHA-1").digest(base.toByteArray())
        // SHA-1 gives 20 bytes, so every id is "h:" plus 40 hex characters.
        return "h:" + digest.joinToString("") { "%02x".format(it) }
    }
}
