/*
 * Converts JSON Feed text into a ParsedFeed. The text is parsed with Json, and a root that is not
 * an object, or that fails the version/items check, is rejected with NotAFeed. Feed-level links
 * are passed through FeedText.resolve against baseUrl. The home page, or baseUrl when it is empty,
 * becomes the base for the icon and for every item. Each object in items goes through parseItem,
 * which receives the feed's author as a fallback for its own.
 */
package com.dorlarex.feeds.core.feed

import com.dorlarex.feeds.core.Enclosure
import com.dorlarex.feeds.core.ParsedFeed
import com.dorlarex.feeds.core.ParsedItem
import java.io.IOException
import java.security.NoSuchAlgorithmException

/**
 * Reads a JSON Feed.
 */
object JsonFeedReader {

    @Throws(NotAFeed::class, IOException::class, NoSuchAlgorithmException::class)
    fun read(text: String, baseUrl: String): ParsedFeed {
        val doc = try {
            Json.parse(text)
        } catch (e: JsonException) {
            // The parser's error text, including its offset, is carried inside the NotAFeed
            // sentence.
            throw NotAFeed("This is not valid JSON (${e.message}), not a feed")
        }
        val root = doc as? Map<*, *> ?: throw NotAFeed("This is JSON but not a JSON Feed")

        val version = str(root, "version")
        val hasItems = root["items"] is List<*>
        // Either test is enough, so {"items":[]} with no version is accepted; a missing version
        // reads as "".
        if (!version.contains("jsonfeed.org") && !hasItems) {
            throw NotAFeed("This is JSON but not a JSON Feed")
        }

        val homePage = FeedText.resolve(baseUrl, str(root, "home_page_url"))
        val feedUrl = FeedText.resolve(baseUrl, str(root, "feed_url"))
        val site = homePage.ifEmpty { baseUrl }

        val feedAuthor = author(root)

        // Entries that are not objects are dropped without an error.
        val items = (root["items"] as? List<*>).orEmpty()
            .filterIsInstance<Map<*, *>>()
            .map { parseItem(it, site, feedAuthor) }

        return ParsedFeed(
            title = FeedText.plain(str(root, "title")),
            siteUrl = homePage,
            selfUrl = feedUrl,
            description = FeedText.htmlToPlain(str(root, "description")),
            iconUrl = FeedText.resolve(
                site,
                str(root, "icon").ifEmpty { str(root, "favicon") },
            ),
            items = items,
            format = "json",
        )
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun parseItem(m: Map<*, *>, base: String, feedAuthor: String): ParsedItem {
        val url = FeedText.resolve(base, str(m, "url"))
        val externalUrl = FeedText.resolve(base, str(m, "external_url"))
        val title = FeedText.plain(str(m, "title"))

        var body = FeedText.absolutize(
            FeedText.html(str(m, "content_html")),
            url.ifEmpty { base },
        )
        // content_text is used only when the processed content_html comes out empty.
        if (body.isEmpty()) body = FeedText.textToHtml(str(m, "content_text"))
        val summary = FeedText.textToHtml(str(m, "summary"))

        val published = str(m, "date_published")
        val modified = str(m, "date_modified")

        // Attachments without a usable url are dropped, and duplicate urls keep the first entry. A
        // size of 2.5 becomes 2, while zero or a negative size becomes null.
        val enclosures = (m["attachments"] as? List<*>).orEmpty()
            .filterIsInstance<Map<*, *>>()
            .mapNotNull { a ->
                val link = FeedText.resolve(base, str(a, "url"))
                if (link.isEmpty()) {
                    null
                } else {
                    Enclosure(
                        url = link,
                        type = str(a, "mime_type"),
                        length = (a["size_in_bytes"] as? Number)?.toLong()?.takeIf { it > 0 },
                    )
                }
            }.distinctBy { it.url }

        // Cover art: an explicit image, then a banner, then image-like
        // attachments, then the first picture in the body.
        var cover = FeedText.resolve(base, str(m, "image"))
        if (cover.isEmpty()) cover = FeedText.resolve(base, str(m, "banner_image"))
        if (cover.isEmpty()) {
            cover = enclosures.firstOrNull { FeedText.isImage(it.type, it.url) }?.url.orEmpty()
        }
        // Body images are looked up relative to the item url, or to the site when the item has no
        // url.
        if (cover.isEmpty()) cover = FeedText.firstImage(body, url.ifEmpty { base })

        // A numeric id goes through idOf, so 42.0 becomes "42" while 1.5 stays "1.5". Only when
        // id, url and external_url are all empty is an id built from title, published date and
        // body.
        val guid = idOf(m["id"]).ifEmpty { url }.ifEmpty { externalUrl }
            .ifEmpty { FeedParser.itemId(title, published, body) }

        // If date_published is missing or Dates.parse returns null for it, published takes the
        // modified date.
        val updatedAt = Dates.parse(modified)
        return ParsedItem(
            id = guid,
            url = url,
            externalUrl = externalUrl,
            title = title,
            author = author(m).ifEmpty { feedAuthor },
            published = Dates.parse(published) ?: updatedAt,
            updated = updatedAt,
            summaryHtml = summary,
            contentHtml = body,
            imageUrl = cover,
            enclosures = enclosures,
            // Only string tags are kept.
            categories = (m["tags"] as? List<*>).orEmpty()
                .filterIsInstance<String>()
                .map { FeedText.plain(it) }
                .filter { it.isNotEmpty() }
                .distinct(),
        )
    }

    /**
     * The first non-empty name in the authors list wins; after that, the single author object is
     * tried, and "" is returned when neither yields a name.
     */
    private fun author(m: Map<*, *>): String {
        val list = (m["authors"] as? List<*>).orEmpty()
        list.filterIsInstance<Map<*, *>>()
            .map { FeedText.plain(str(it, "name")) }
            .firstOrNull { it.isNotEmpty() }
            ?.let { return it }
        // The single-object form.
        (m["author"] as? Map<*, *>)?.let { a -> FeedText.plain(str(a, "name")).takeIf { it.isNotEmpty() }?.let { return it } }
        return ""
    }

    /**
     * Only string values count, so a number or object under the key reads as "".
     */
    private fun str(m: Map<*, *>, key: String): String = (m[key] as? String)?.trim().orEmpty()

    /** JSON Feed ids may be strings or numbers. */
    private fun idOf(v: Any?): String = when (v) {
        is String -> v.trim()
        is Long -> v.toString()
        is Double -> if (v % 1.0 == 0.0 && kotlin.math.abs(v) < 1e15) v.toLong().toString() else v.toString()
        else -> ""
    }
}
