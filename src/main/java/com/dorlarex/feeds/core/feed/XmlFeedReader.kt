/*
 * Turns a jsoup element tree for an RSS, RDF or Atom feed into a ParsedFeed with its ParsedItems.
 * Each companion entry point builds a fresh reader, whose init scans the xmlns declarations once
 * and maps the document's prefixes onto logical ones; every later child lookup compares names
 * through qualifiedName in that logical form. RSS and RDF flow through readRss and rssItem, Atom
 * through readAtom and atomEntry, and both paths share the link, xml:base, media and author
 * helpers. Most item fields fall back through several alternative elements in a fixed order.
 */
package com.dorlarex.feeds.core.feed

import com.dorlarex.feeds.core.Enclosure
import com.dorlarex.feeds.core.ParsedFeed
import com.dorlarex.feeds.core.ParsedItem
import java.util.Base64
import java.util.Locale
import org.jsoup.nodes.Element

/**
 * XML feed reader. `atom()` reads Atom; `rss()` and `rdf()` share the RSS
 * codepath. Namespaces are resolved by prefix, so documents that bind known
 * namespaces to custom prefixes still map to the logical names the readers use.
 */
internal class XmlFeedReader private constructor(
    root: Element,
    private val baseUrl: String,
    atomDoc: Boolean,
) {
    /** Namespace prefix → logical prefix used by the readers. */
    private val prefixes: Map<String, String>

    init {
        val map = HashMap<String, String>()
        val doc = root.ownerDocument()
        val scan = doc?.allElements ?: root.allElements
        for (el in scan) {
            for (a in el.attributes()) {
                val k = a.key.lowercase(Locale.ROOT)
                if (!k.startsWith("xmlns:")) continue
                val p = k.substringAfter(':')
                // The first declaration of a prefix wins, so a later redeclaration with another
                // URI keeps the earlier mapping.
                if (p in map) continue
                val ns = a.value.trim().lowercase(Locale.ROOT).trimEnd('/', '#')
                val logical = KNOWN_NS[ns] ?: continue
                // In Atom documents the Atom prefix maps to "", so "a:entry" compares as "entry",
                // matching the bare names readAtom asks for.
                map[p] = if (atomDoc && logical == ATOM_NS_PREFIX) "" else logical
            }
        }
        prefixes = map
    }

    /** A name with its prefix normalized to the logical prefix the parser expects. */
    private fun qualifiedName(el: Element): String {
        // normalName is jsoup's lowercased tag name. With prefixes {"x":"dc"}, "x:creator" becomes
        // "dc:creator"; with {"a":""}, "a:link" becomes "link"; an unmapped "foo:bar" stays as it
        // is.
        val qName = el.normalName()
        val colon = qName.indexOf(':')
        if (colon < 0) return qName
        val p = qName.substring(0, colon)
        val local = qName.substring(colon + 1)
        val logical = prefixes[p] ?: p
        return if (logical.isEmpty()) local else "$logical:$local"
    }

    /**
     * Only direct children are matched, never deeper descendants.
     */
    private fun kids(el: Element, name: String): List<Element> =
        el.children().filter { qualifiedName(it) == name }

    private fun kid(el: Element, name: String): Element? =
        el.children().firstOrNull { qualifiedName(it) == name }

    private fun text(el: Element?): String = el?.wholeText()?.trim().orEmpty()

    /**
     * Returns the first non-empty trimmed text among same-named children, so an empty first
     * element does not hide a later filled one.
     */
    private fun kidText(el: Element, name: String): String =
        kids(el, name).asSequence().map { text(it) }.firstOrNull { it.isNotEmpty() }.orEmpty()

    /** Nearest `xml:base`, resolved against `fallback` along the ancestor chain. */
    private fun baseOf(el: Element, fallback: String): String {
        // Collects xml:base values from the element up to the root, then applies them from the
        // outermost inward, each against the result so far. A resolution that yields empty is
        // skipped and the previous base is kept.
        val values = ArrayList<String>()
        var node: Element? = el
        while (node != null) {
            node.attr("xml:base").trim().takeIf { it.isNotEmpty() }?.let { values.add(it) }
            node = node.parent()
        }
        var result = fallback
        for (v in values.asReversed()) {
            val r = FeedText.resolve(result, v)
            if (r.isNotEmpty()) result = r
        }
        return result
    }

    /**
     * Base URL for links in inline content: an explicit `xml:base` on the element
     * or an ancestor wins, else the item link, else the root base.
     */
    private fun contentBase(el: Element, itemUrl: String, rootBase: String): String {
        var node: Element? = el
        while (node != null) {
            // An xml:base anywhere on the chain makes the whole chain win, resolved against
            // rootBase and not against the item link.
            if (node.attr("xml:base").isNotBlank()) return baseOf(el, rootBase)
            node = node.parent()
        }
        return itemUrl.ifEmpty { rootBase }
    }

    private fun sameSite(a: String, b: String): Boolean {
        val ha = FeedText.host(a)
        // An empty host on the first URL never counts as a match, so two URLs without hosts are
        // not treated as the same site.
        return ha.isNotEmpty() && ha == FeedText.host(b)
    }

    // ---------- RSS 2.0 / RDF ----------

    private fun readRss(root: Element, format: String): ParsedFeed {
        // Items may sit in a channel child, the root may itself be the channel, or with no channel
        // child the root is used directly.
        val channel = if (qualifiedName(root) == "channel") root else kid(root, "channel") ?: root
        val baseUrl = baseOf(channel, this.baseUrl)

        // A link comes from <link> text, then its href attribute, then an alternate atom:link.
        val linkValue = kids(channel, "link").asSequence()
            .map { text(it).ifEmpty { it.attr("href").trim() } }
            .firstOrNull { it.isNotEmpty() }
            ?: atomLinks(channel).firstOrNull { it.rel == "alternate" }?.href ?: ""
        val link = FeedText.resolve(baseUrl, linkValue)
        // siteUrl falls back to the caller's base and becomes the root base for every item.
        val siteUrl = link.ifEmpty { this.baseUrl }

        val selfValue = atomLinks(channel).firstOrNull { it.rel == "self" }?.href
        val feedUrl = FeedText.resolve(baseUrl, selfValue)

        // channel image: <image><url> / <image rdf:resource>, itunes:image, atom:icon/logo
        val chImage = kid(channel, "image") ?: kid(root, "image")
        var imageValue = if (chImage != null) kidText(chImage, "url").ifEmpty { chImage.attr("rdf:resource") } else ""
        if (imageValue.isEmpty()) imageValue = kids(channel, "itunes:image").asSequence()
            .map { it.attr("href").ifBlank { text(it) } }.firstOrNull { it.isNotBlank() }.orEmpty()
        if (imageValue.isEmpty()) imageValue = kidText(channel, "atom:icon").ifEmpty { kidText(channel, "atom:logo") }

        // The first non-empty source wins, in the order dc:creator, itunes:author, managingEditor,
        // author; atom:author's name is tried only if that yields nothing.
        val authorText = kidText(channel, "dc:creator")
            .ifEmpty { kidText(channel, "itunes:author") }
            .ifEmpty { kidText(channel, "managingeditor") }
            .ifEmpty { kidText(channel, "author") }
        var feedAuthor = person(authorText)
        if (feedAuthor.isEmpty()) kid(channel, "atom:author")?.let { feedAuthor = FeedText.plain(kidText(it, "atom:name")) }

        // Items directly under the root are used only when the channel has none.
        val items = kids(channel, "item").ifEmpty { kids(root, "item") }
            .map { rssItem(it, siteUrl, link, feedAuthor, format) }

        val titleText = FeedText.plain(kidText(channel, "title"))
        val descEl = kid(channel, "description")
        // If a description element exists, its HTML is used even when empty; the itunes fallbacks
        // apply only when the element is absent.
        val descValue = descEl?.let { FeedText.html(FeedText.inner(it)) }
            ?: kidText(channel, "itunes:subtitle").ifEmpty { kidText(channel, "itunes:summary") }
        val description = FeedText.htmlToPlain(descValue)

        return ParsedFeed(titleText, link, feedUrl, description, FeedText.resolve(baseUrl, imageValue), items, format)
    }

    /**
     * Keeps the source element so absoluteLink can resolve the href through that element's own
     * xml:base chain.
     */
    private class Link(val rel: String, val href: String, val type: String, val length: String, val el: Element)

    private fun atomLinks(el: Element): List<Link> = kids(el, "atom:link").map {
        /**
         * A missing rel defaults to "alternate".
         */
        val rel = it.attr("rel").trim().lowercase(Locale.ROOT).ifEmpty { "alternate" }
        val href = it.attr("href").trim()
        val type = it.attr("type").trim()
        val length = it.attr("length").trim()
        Link(rel, href, type, length, it)
    }

    private fun rssItem(
        el: Element, rootUrl: String, feedLink: String, feedAuthor: String, format: String,
    ): ParsedItem {
        val baseUrl = baseOf(el, rootUrl)
        val titleValue = kid(el, "title")?.wholeText() ?: ""
        val title = FeedText.plain(titleValue)
        val externalLink = kidText(el, "feedburner:origlink")

        val linkValue = kids(el, "link").asSequence()
            .map { text(it).ifEmpty { it.attr("href").trim() } }
            .firstOrNull { it.isNotEmpty() }
            ?: atomLinks(el).firstOrNull { it.rel == "alternate" }?.href ?: ""
        val guidEl = kid(el, "guid")
        val guid = text(guidEl)
        val id = el.attr("rdf:about").trim()

        // A feedburner:origLink is preferred over the item's own link.
        var originLink = FeedText.resolve(baseUrl, externalLink.ifEmpty { linkValue })
        var localLink = guid
        var link = originLink
        // The guid counts as a permalink unless isPermaLink is "false", and only when it is an
        // http URL.
        val permalink = guid.isNotEmpty()
            && guidEl?.attr("ispermalink")?.trim()?.lowercase(Locale.ROOT) != "false"
            && FeedText.isHttp(guid)
        // Link fallback order: origin link, then a permalink guid, then rdf:about resolved against
        // the base. When FeedText.host gives the guid the feed link's host and the origin link a
        // different host, the block below keeps both; otherwise the origin is cleared and
        // localLink takes the chosen link.
        if (originLink.isEmpty()) link = if (permalink) guid else ""
        if (link.isEmpty()) link = FeedText.resolve(baseUrl, id)
        // Keep the guid as the item link and the origin link only when the guid is
        // an on-site permalink and the origin link points off-site.
        if (!permalink || originLink.isEmpty() || feedLink.isEmpty() || guid == originLink
            || !FeedText.isHttp(originLink) || !sameSite(guid, feedLink) || sameSite(originLink, feedLink)
        ) { originLink = ""; localLink = link }

        // The first non-empty date wins: pubDate, dc:date, atom:published, atom:updated.
        val published =
            kidText(el, "pubdate")
                .ifEmpty { kidText(el, "dc:date") }
                .ifEmpty { kidText(el, "atom:published") }
                .ifEmpty { kidText(el, "atom:updated") }
        val updated = kidText(el, "atom:updated").ifEmpty { kidText(el, "dc:modified") }

        val descEl = kid(el, "description")
        // Inline HTML is absolutized against contentBase, so relative links use xml:base, then the
        // item link, then the site URL. An empty result falls back to itunes:summary as HTML, then
        // media:description.
        var description: String? = if (descEl != null)
            FeedText.absolutize(FeedText.html(FeedText.inner(descEl)), contentBase(descEl, localLink, rootUrl)) else null
        if (description.isNullOrEmpty()) description =
            kidText(el, "itunes:summary").takeIf { it.isNotEmpty() }?.let { FeedText.textToHtml(it) }
                ?: mediaDescription(el)

        val contentEl = kid(el, "content:encoded")
        val content =
            if (contentEl != null) FeedText.absolutize(FeedText.html(FeedText.inner(contentEl)), contentBase(contentEl, localLink, rootUrl)) else ""

        // Authors go through person() for "mail (Name)" forms; atom:author and the feed author are
        // later fallbacks.
        val authorText = kidText(el, "dc:creator").ifEmpty { kidText(el, "author") }
        var author = person(authorText.ifEmpty { kidText(el, "itunes:author") })
        if (author.isEmpty()) kid(el, "atom:author")?.let { author = FeedText.plain(kidText(it, "atom:name")) }
        if (author.isEmpty()) author = feedAuthor

        // url is read before href; entries that resolve to empty are dropped, only positive
        // lengths are kept, and the first enclosure wins for a repeated URL.
        val enclosures = kids(el, "enclosure").mapNotNull { enc ->
            val raw = enc.attr("url").ifBlank { enc.attr("href") }
            val url = FeedText.resolve(baseUrl, raw)
            if (url.isEmpty()) null else Enclosure(
                url,
                enc.attr("type").trim(),
                enc.attr("length").trim().toLongOrNull()?.takeIf { it > 0 },
            )
        }.distinctBy { it.url }.toList()

        // Category entries come before dc:subject ones; blanks are dropped and duplicates removed
        // in first-seen order.
        val categories = (kids(el, "category") + kids(el, "dc:subject"))
            .map { FeedText.plain(it.wholeText()) }
            .filter { it.isNotEmpty() }
            .distinct()
            .toList()

        // Image order: media thumbnail or content, then itunes:image, then the first image-typed
        // enclosure, then the first image in the content or the description.
        var image = mediaImage(el, baseUrl)
        if (image.isEmpty()) image = kids(el, "itunes:image").asSequence()
            .map { FeedText.resolve(baseUrl, it.attr("href").ifBlank { text(it) }) }.firstOrNull { it.isNotEmpty() }.orEmpty()
        if (image.isEmpty()) image = enclosures.firstOrNull { FeedText.isImage(it.type, it.url) }?.url.orEmpty()
        val thumbnailUrl = image
            .ifEmpty { FeedText.firstImage(content, baseUrl) }
            .ifEmpty { FeedText.firstImage(description, baseUrl) }

        // Id order: guid, rdf:about, localLink, then a value FeedParser.itemId derives from title,
        // date and body.
        val itemId = guid.ifEmpty { id }.ifEmpty { localLink }
            .ifEmpty { FeedParser.itemId(title, published, content.ifEmpty { description }) }

        return ParsedItem(
            itemId, localLink, originLink, title, author, Dates.parse(published), Dates.parse(updated),
            description, content, thumbnailUrl, enclosures, categories,
        )
    }

    private fun person(raw: String): String {
        val s = FeedText.plain(raw)
        if (s.isEmpty()) return ""
        Regex("""[^\s@()<>]+@[^\s@()<>]+\s*\((.+)\)""").matchEntire(s)?.let { return FeedText.collapse(it.groupValues[1]) }
        Regex("""(.+?)\s*<[^<>\s]+@[^<>\s]+>""").matchEntire(s)?.let { return FeedText.collapse(it.groupValues[1].trim('"', '\'')) }
        if (Regex("""[^\s@<>()]+@[^\s@<>()]+""").matches(s)) {
            val lower = s.lowercase(Locale.ROOT)
            if (lower.startsWith("noreply") || lower.startsWith("no-reply")) return ""
        }
        return s
    }

    /** First media:thumbnail of the item or its media:group, else the first image-like media:content. */
    private fun mediaImage(el: Element, baseUrl: String): String {
        // Thumbnails are searched in every scope before any media:content is considered.
        val scopes = listOf(el) + kids(el, "media:group")

        for (scope in scopes) for (thumb in kids(scope, "media:thumbnail")) {
            val u = FeedText.resolve(baseUrl, thumb.attr("url"))
            if (u.isNotEmpty()) return u
        }
        for (scope in scopes) for (mc in kids(scope, "media:content")) {
            val u = FeedText.resolve(baseUrl, mc.attr("url"))
            if (u.isEmpty()) continue
            // A thumbnail nested in media:content is preferred over the content URL itself.
            kids(mc, "media:thumbnail").firstOrNull()?.let { nested ->
                val nestUrl = FeedText.resolve(baseUrl, nested.attr("url"))
                if (nestUrl.isNotEmpty()) return nestUrl
            }
            val medium = mc.attr("medium").trim().lowercase(Locale.ROOT)
            // medium="image" is accepted directly; with no medium, the type and URL must look like
            // an image.
            if (medium == "image" || (medium.isEmpty() && FeedText.isImage(mc.attr("type").trim(), u))) return u
        }
        return ""
    }

    private fun mediaDescription(el: Element): String {
        // Descriptions inside media:group come before those directly on the item.
        val group = kids(el, "media:group").flatMap { kids(it, "media:description") } + kids(el, "media:description")
        val text = group.asSequence().map { text(it) }.firstOrNull { it.isNotEmpty() }.orEmpty()
        return if (text.isEmpty()) "" else FeedText.textToHtml(text)
    }

    // ---------- Atom ----------

    private fun links(el: Element): List<Link> = kids(el, "link").map {
        // Unlike atomLinks, href falls back to the element's text, and type is lowercased.
        val rel = it.attr("rel").trim().lowercase(Locale.ROOT).ifEmpty { "alternate" }
        val href = it.attr("href").trim().ifEmpty { text(it) }
        val type = it.attr("type").trim().lowercase(Locale.ROOT)
        val length = it.attr("length").trim()
        Link(rel, href, type, length, it)
    }

    /**
     * Prefers an alternate with no type or an HTML type; otherwise the first alternate that has an
     * href.
     */
    private fun alternate(links: List<Link>): Link? {
        val alternates = links.filter { it.rel == "alternate" && it.href.isNotEmpty() }
        return alternates.firstOrNull { it.type.isEmpty() || it.type == "text/html" || it.type == "application/xhtml+xml" }
            ?: alternates.firstOrNull()
    }

    private fun readAtom(root: Element): ParsedFeed {
        val baseUrl = baseOf(root, this.baseUrl)
        val rootLinks = links(root)
        // The alternate href resolves against its own element's xml:base chain, starting from the
        // caller's base.
        val linkValue = alternate(rootLinks)?.let { FeedText.resolve(baseOf(it.el, this.baseUrl), it.href) }.orEmpty()
        val feedUrl = rootLinks.firstOrNull { it.rel == "self" }?.let { FeedText.resolve(baseUrl, it.href) }.orEmpty()
        // ParsedFeed keeps the possibly empty linkValue, while entries use this non-empty link as
        // their fallback base.
        val link = linkValue.ifEmpty { this.baseUrl }
        val feedAuthor = kid(root, "author")?.let { authorName(it) }.orEmpty()
        val iconValue = kidText(root, "icon").ifEmpty { kidText(root, "logo") }
        // tagline is the older Atom name for subtitle.
        val description = (kid(root, "subtitle") ?: kid(root, "tagline"))?.let { constructPlain(it) }.orEmpty()

        val items = kids(root, "entry").map { atomEntry(it, link, linkValue, feedAuthor) }
        val titleText = kid(root, "title")?.let { constructPlain(it) }.orEmpty()
        return ParsedFeed(titleText, linkValue, feedUrl, description, FeedText.resolve(baseUrl, iconValue), items, "atom")
    }

    /**
     * Uses the name child; an author with no child elements is parsed through person(); otherwise
     * the result is "".
     */
    private fun authorName(a: Element): String {
        val name = FeedText.plain(kidText(a, "name"))
        if (name.isNotEmpty()) return name
        return if (a.children().isEmpty()) person(a.wholeText()) else ""
    }

    private fun absoluteLink(baseUrl: String, link: Link): String = FeedText.resolve(baseOf(link.el, baseUrl), link.href)

    /** Kind of an Atom text construct. */
    private enum class Kind { TEXT, HTML, XHTML }

    /** Raw body of a text construct: base64-decoded, XHTML with one div wrapper removed, inner HTML, or whole text. */
    private fun constructRaw(el: Element, kind: Kind): String {
        // The MIME decoder tolerates line breaks; invalid base64 yields "".
        if (el.attr("mode").trim().equals("base64", ignoreCase = true)) {
            return try {
                String(Base64.getMimeDecoder().decode(el.wholeText().trim()), Charsets.UTF_8)
            } catch (e: IllegalArgumentException) {
                ""
            }
        }
        if (kind == Kind.XHTML) {
            var body = el
            val only = body.children().singleOrNull()
            // A single div wrapper, under any prefix, is unwrapped only when the element has no
            // text of its own.
            if (only != null && only.normalName().substringAfter(':') == "div" && body.ownText().isBlank()) {
                body = only
            }
            return stripXhtmlPrefix(FeedText.inner(body))
        }
        return if (kind == Kind.HTML) FeedText.inner(el) else el.wholeText()
    }

    /**
     * Removes namespace prefixes from tags; for example, "<xhtml:p>x</xhtml:p>" becomes
     * "<p>x</p>".
     */
    private fun stripXhtmlPrefix(value: String): String = Regex("(</?)[a-z][\\w.-]*:", RegexOption.IGNORE_CASE).replace(value, "$1")

    /** HTML body of a text construct. */
    private fun constructHtml(el: Element): String {
        val type = kindOf(el)
        val raw = constructRaw(el, type)
        return when (type) {
            // A text construct that still holds child elements is treated as markup, not escaped
            // as plain text.
            Kind.TEXT -> if (el.children().isNotEmpty()) FeedText.html(FeedText.inner(el)) else FeedText.textToHtml(raw)
            else -> FeedText.html(raw)
        }
    }

    /** Plain text of a text construct. */
    private fun constructPlain(el: Element): String {
        val type = kindOf(el)
        val raw = constructRaw(el, type)
        return when (type) {
            Kind.TEXT -> FeedText.plain(raw, false)
            else -> FeedText.htmlToPlain(FeedText.html(raw))
        }
    }

    private fun kindOf(el: Element): Kind {
        // Examples: type="html" with mode="xml" gives XHTML; no type with mode="escaped" gives
        // HTML; type="image/png" gives TEXT; no type with mode="xml" and child elements gives
        // XHTML.
        val type = el.attr("type").trim().lowercase(Locale.ROOT)
        val mode = el.attr("mode").trim().lowercase(Locale.ROOT)
        return when {
            type == "xhtml" || type == "application/xhtml+xml" -> Kind.XHTML
            type == "html" || type == "text/html" -> if (mode == "xml") Kind.XHTML else Kind.HTML
            mode == "escaped" -> Kind.HTML
            type != "" && type != "text" && type != "text/plain" -> Kind.TEXT
            mode == "xml" && el.children().isNotEmpty() -> Kind.XHTML
            else -> Kind.TEXT
        }
    }

    private fun atomEntry(el: Element, fallbackBase: String, feedLink: String, feedAuthor: String): ParsedItem {
        val baseUrl = baseOf(el, fallbackBase)
        val links = links(el)
        val alternate = alternate(links)
        // The alternate link is the origin candidate and the related link the local candidate;
        // both resolve through their own xml:base chains from fallbackBase.
        var originLink = alternate?.let { absoluteLink(fallbackBase, it) }.orEmpty()
        val relatedLink = links.firstOrNull { it.rel == "related" && it.href.isNotEmpty() }
        var localLink = relatedLink?.let { absoluteLink(fallbackBase, it) }.orEmpty()
        if (originLink.isEmpty() || localLink.isEmpty() || feedLink.isEmpty()
            || !sameSite(localLink, feedLink) || sameSite(originLink, feedLink) || !FeedText.isHttp(originLink)
        ) {
            // Without an on-site related link and an off-site alternate, the alternate is the item link.
            localLink = originLink; originLink = ""
        }

        val title = kid(el, "title")?.let { constructPlain(it) }.orEmpty()
        // issued and created are older Atom names, and dc:date is the last fallback.
        val published = kidText(el, "published").ifEmpty { kidText(el, "issued") }.ifEmpty { kidText(el, "created") }
            .ifEmpty { kidText(el, "dc:date") }
        val updated = kidText(el, "updated").ifEmpty { kidText(el, "modified") }

        val summaryEl = kid(el, "summary")
        // An empty or missing summary falls back to media:description.
        var summary: String? = summaryEl?.let { FeedText.absolutize(constructHtml(it), contentBase(it, localLink, fallbackBase)) }
        if (summary.isNullOrEmpty()) summary = mediaDescription(el)
        // Content with a src attribute points elsewhere and is ignored.
        val contentEl = kid(el, "content")?.takeIf { it.attr("src").isBlank() }
        val content =
            if (contentEl != null) FeedText.absolutize(constructHtml(contentEl), contentBase(contentEl, localLink, fallbackBase)) else ""

        // The first author with a non-empty name wins, then dc:creator, then the feed-level
        // author.
        val author = kids(el, "author").firstNotNullOfOrNull { authorName(it).takeIf { n -> n.isNotEmpty() } }
            ?: FeedText.plain(kidText(el, "dc:creator")).ifEmpty { feedAuthor }

        // Only enclosure links with an href count; non-positive or unparsable lengths become null,
        // and a repeated URL keeps its first entry.
        val enclosures = links
            .filter { it.rel == "enclosure" && it.href.isNotEmpty() }
            .map { Enclosure(absoluteLink(fallbackBase, it), it.type, it.length.toLongOrNull()?.takeIf { n -> n > 0 }) }
            .distinctBy { it.url }
            .toList()

        val categories = kids(el, "category").asSequence()
            .map { c -> FeedText.plain(c.attr("label").ifBlank { c.attr("term") }.ifBlank { c.wholeText() }) }
            .filter { it.isNotEmpty() }
            .distinct()
            .toList()

        var image = mediaImage(el, baseUrl)
        if (image.isEmpty()) image = enclosures.firstOrNull { FeedText.isImage(it.type, it.url) }?.url.orEmpty()
        val thumbnailUrl = image
            .ifEmpty { FeedText.firstImage(content, baseUrl) }
            .ifEmpty { FeedText.firstImage(summary, baseUrl) }

        // If there is no id element, falls back to localLink, then a derived id using published or
        // else updated.
        val id = kidText(el, "id").ifEmpty { localLink }
            .ifEmpty { FeedParser.itemId(title, published.ifEmpty { updated }, content.ifEmpty { summary }) }

        // A missing published date falls back to the updated date.
        val updatedAt = Dates.parse(updated)
        return ParsedItem(
            id, localLink, originLink, title, author,
            Dates.parse(published) ?: updatedAt,
            updatedAt, summary, content, thumbnailUrl, enclosures, categories,
        )
    }

    companion object {
        private const val ATOM_NS_PREFIX = "atom"

        /** Known namespace URIs → the logical prefix the readers key on. */
        private val KNOWN_NS = mapOf(
            "http://purl.org/rss/1.0/modules/content" to "content",
            "http://purl.org/dc/elements/1.1" to "dc",
            "http://purl.org/dc/terms" to "dc",
            "http://search.yahoo.com/mrss" to "media",
            "http://www.itunes.com/dtds/podcast-1.0.dtd" to "itunes",
            "http://www.w3.org/2005/atom" to "atom",
            "http://purl.org/atom/ns" to "atom",
            "http://rssnamespace.org/feedburner/ext/1.0" to "feedburner",
            "http://purl.org/rss/1.0" to "",
            "http://my.netscape.com/rdf/simple/0.9" to "",
        )

        /**
         * Each call builds a new reader, so prefix mappings are never shared across documents.
         */
        fun rss(root: Element, baseUrl: String): ParsedFeed = XmlFeedReader(root, baseUrl, atomDoc = false).readRss(root, "rss")

        fun rdf(root: Element, baseUrl: String): ParsedFeed = XmlFeedReader(root, baseUrl, atomDoc = false).readRss(root, "rdf")

        fun atom(root: Element, baseUrl: String): ParsedFeed = XmlFeedReader(root, baseUrl, atomDoc = true).readAtom(root)
    }
}
