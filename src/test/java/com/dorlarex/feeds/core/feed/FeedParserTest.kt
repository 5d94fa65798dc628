/*
 * Drives FeedParser.parse with raw bytes, the feed's URL and an optional content type, and checks
 * the ParsedFeed it returns for RSS 2.0, RDF, Atom and JSON Feed input. Items must come back with
 * absolute URLs, dates as epoch milliseconds and HTML with entities decoded and links resolved. A
 * web page must be refused with NotAFeed. Further cases pin down the rules the readers share: the
 * date forms Dates.parse accepts, how the byte charset is chosen, and how author strings are
 * reduced to a name.
 */
package com.dorlarex.feeds.core.feed

import com.dorlarex.feeds.core.Enclosure
import com.dorlarex.feeds.core.ParsedFeed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant

class FeedParserTest {

    /**
     * Encodes with Kotlin's default UTF-8, so every case still goes through the parser's byte
     * decoding and not a ready-made string.
     */
    private fun parse(text: String, url: String, type: String? = null): ParsedFeed =
        FeedParser.parse(text.toByteArray(), url, type)

    /**
     * Published and updated times are compared in epoch milliseconds, so expected values are built
     * the same way.
     */
    private fun ms(iso: String) = Instant.parse(iso).toEpochMilli()

    @Test fun rss2() {
        val feed = parse("""<?xml version="1.0" encoding="UTF-8"?>
            <rss version="2.0" xmlns:content="http://purl.org/rss/1.0/modules/content/"
                 xmlns:dc="http://purl.org/dc/elements/1.1/" xmlns:atom="http://www.w3.org/2005/Atom"
                 xmlns:m="http://search.yahoo.com/mrss/">
            <channel>
              <title>Example Blog</title>
              <link>https://example.com/</link>
              <atom:link rel="self" href="https://example.com/feed.xml" type="application/rss+xml"/>
              <atom:link rel="hub" href="https://hub.example/"/>
              <description>News &amp; notes</description>
              <item>
                <title>First post</title>
                <link>https://example.com/first</link>
                <guid isPermaLink="false">post-1</guid>
                <pubDate>Tue, 02 Jan 2024 10:00:00 GMT</pubDate>
                <dc:creator>Jane Roe</dc:creator>
                <description>Short &lt;b&gt;summary&lt;/b&gt;</description>
                <content:encoded><![CDATA[<p>Body with <a href="/about">a link</a></p>]]></content:encoded>
                <enclosure url="https://example.com/ep1.mp3" type="audio/mpeg" length="1234"/>
                <m:thumbnail url="/img/1.jpg"/>
                <category>News</category>
              </item>
              <item>
                <title>Second</title>
                <guid>https://example.com/second</guid>
                <pubDate>Wed, 03 Jan 2024 08:30:00 +0100</pubDate>
                <author>joe@example.com (Joe Bloggs)</author>
                <description>Only a summary</description>
              </item>
            </channel></rss>""", "https://example.com/feed.xml")

        assertEquals("rss", feed.format)
        assertEquals("Example Blog", feed.title)
        assertEquals("https://example.com/", feed.siteUrl)
        // The self link comes from atom:link rel="self"; the rel="hub" link beside it must not
        // replace it.
        assertEquals("https://example.com/feed.xml", feed.selfUrl)
        assertEquals("News & notes", feed.description)
        // Destructuring takes only the first two items and throws if fewer were parsed.
        val (a, b) = feed.items
        // With isPermaLink="false" the guid is only the id, and the url comes from the item's link
        // element.
        assertEquals("post-1", a.id)
        assertEquals("https://example.com/first", a.url)
        assertEquals("First post", a.title)
        assertEquals("Jane Roe", a.author)
        assertEquals(ms("2024-01-02T10:00:00Z"), a.published)
        // The escaped description is decoded once into markup, not shown as literal entity text.
        assertEquals("Short <b>summary</b>", a.summaryHtml)
        // The CDATA body keeps its tags, and the relative href is resolved against the feed URL.
        assertEquals("<p>Body with <a href=\"https://example.com/about\">a link</a></p>", a.contentHtml)
        assertEquals(listOf(Enclosure("https://example.com/ep1.mp3", "audio/mpeg", 1234)), a.enclosures)
        // The media thumbnail's relative url is resolved against the feed URL in the same way.
        assertEquals("https://example.com/img/1.jpg", a.imageUrl)
        assertEquals(listOf("News"), a.categories)
        // A permalink guid is both the id and the link.
        assertEquals("https://example.com/second", b.id)
        assertEquals("https://example.com/second", b.url)
        // From the "address (Name)" form only the name in parentheses is kept.
        assertEquals("Joe Bloggs", b.author)
        // The +0100 offset is subtracted: 08:30 local becomes 07:30 UTC.
        assertEquals(ms("2024-01-03T07:30:00Z"), b.published)
    }

    @Test fun rdf() {
        val feed = parse("""<?xml version="1.0"?>
            <rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#"
                     xmlns="http://purl.org/rss/1.0/" xmlns:dc="http://purl.org/dc/elements/1.1/">
              <channel rdf:about="https://rdf.example/">
                <title>RDF site</title><link>https://rdf.example/</link><description>Old school</description>
              </channel>
              <item rdf:about="https://rdf.example/a">
                <title>A</title><link>https://rdf.example/a</link>
                <dc:date>2024-01-02T10:00:00Z</dc:date><dc:creator>Ann</dc:creator><dc:subject>Tech</dc:subject>
              </item>
              <item rdf:about="https://rdf.example/b">
                <title>B</title><link>https://rdf.example/b</link><dc:date>2024-01-03</dc:date>
              </item>
            </rdf:RDF>""", "https://rdf.example/index.rdf")

        assertEquals("rdf", feed.format)
        assertEquals("RDF site", feed.title)
        // Each item's rdf:about becomes its id, and document order is kept.
        assertEquals(listOf("https://rdf.example/a", "https://rdf.example/b"), feed.items.map { it.id })
        assertEquals(listOf("A", "B"), feed.items.map { it.title })
        val a = feed.items[0]
        assertEquals("https://rdf.example/a", a.url)
        assertEquals("Ann", a.author)
        assertEquals(listOf("Tech"), a.categories)
        assertEquals(ms("2024-01-02T10:00:00Z"), a.published)
        // A date with no time reads as midnight UTC.
        assertEquals(ms("2024-01-03T00:00:00Z"), feed.items[1].published)
    }

    @Test fun atomTextHtmlXhtml() {
        val feed = parse("""<?xml version="1.0" encoding="utf-8"?>
            <feed xmlns="http://www.w3.org/2005/Atom">
              <title type="text">Atom &amp; more</title>
              <subtitle type="html">&lt;b&gt;Bold&lt;/b&gt; words</subtitle>
              <link href="https://atom.example/"/>
              <link rel="self" href="https://atom.example/feed.atom"/>
              <author><name>Site Author</name></author>
              <entry>
                <id>urn:uuid:1</id>
                <title type="html">&lt;em&gt;Html&lt;/em&gt; title</title>
                <link href="https://atom.example/1"/>
                <link rel="enclosure" href="https://atom.example/1.mp3" type="audio/mpeg" length="99"/>
                <published>2024-01-02T10:00:00+01:00</published>
                <updated>2024-01-03T00:00:00Z</updated>
                <summary type="html">&lt;p&gt;Html summary&lt;/p&gt;</summary>
                <content type="xhtml"><div xmlns="http://www.w3.org/1999/xhtml"><p>Xhtml <a href="/x">body</a></p></div></content>
              </entry>
              <entry>
                <id>urn:uuid:2</id>
                <title>Plain &lt;text&gt;</title>
                <link rel="alternate" href="/2"/>
                <link rel="replies" href="https://atom.example/2/comments"/>
                <updated>2024-01-04T00:00:00Z</updated>
                <author><name>Bob</name></author>
                <content type="xhtml"><h:div xmlns:h="http://www.w3.org/1999/xhtml"><h:p>Prefixed</h:p></h:div></content>
              </entry>
            </feed>""", "https://atom.example/feed.atom")

        assertEquals("atom", feed.format)
        assertEquals("Atom & more", feed.title)
        // An html-typed subtitle is reduced to plain text for the description, so the b tags
        // vanish and "Bold words" remains.
        assertEquals("Bold words", feed.description)
        assertEquals("https://atom.example/", feed.siteUrl)
        assertEquals("https://atom.example/feed.atom", feed.selfUrl)
        val (a, b) = feed.items
        assertEquals("urn:uuid:1", a.id)
        // The same holds for an html-typed title: the em tags are dropped.
        assertEquals("Html title", a.title)
        assertEquals("https://atom.example/1", a.url)
        // An entry with no author of its own takes the feed-level author.
        assertEquals("Site Author", a.author)
        // The published element wins over updated, and 10:00 at +01:00 becomes 09:00 UTC.
        assertEquals(ms("2024-01-02T09:00:00Z"), a.published)
        assertEquals(ms("2024-01-03T00:00:00Z"), a.updated)
        assertEquals("<p>Html summary</p>", a.summaryHtml)
        // For xhtml content the wrapping div is removed and its inner markup kept, with the
        // relative href resolved.
        assertEquals("<p>Xhtml <a href=\"https://atom.example/x\">body</a></p>", a.contentHtml)
        assertEquals(listOf(Enclosure("https://atom.example/1.mp3", "audio/mpeg", 99)), a.enclosures)
        assertEquals("urn:uuid:2", b.id)
        // A text-typed title is decoded, and the angle brackets stay as literal characters.
        assertEquals("Plain <text>", b.title)
        // The relative alternate href is resolved, while the rel="replies" link is never taken as
        // the item URL.
        assertEquals("https://atom.example/2", b.url)
        assertEquals("Bob", b.author)
        // With no published element, published falls back to updated.
        assertEquals(b.updated, b.published)
        // Elements in a prefixed XHTML namespace come out unprefixed, and the wrapping div is
        // again dropped.
        assertEquals("<p>Prefixed</p>", b.contentHtml)
    }

    @Test fun jsonFeed() {
        val feed = parse("""{"version": "https://jsonfeed.org/version/1.1", "title": "J",
            "home_page_url": "https://j.example/", "feed_url": "https://j.example/feed.json",
            "authors": [{"name": "Jay"}],
            "items": [
              {"id": "1", "url": "/p/1", "title": "One", "date_published": "2024-01-02T10:00:00Z",
               "content_html": "<p>Hi <img src=\"/i.png\"></p>",
               "attachments": [{"url": "https://j.example/a.mp3", "mime_type": "audio/mpeg", "size_in_bytes": 10}]},
              {"id": 2, "url": "https://j.example/p/2", "content_text": "Plain", "tags": ["x", 3],
               "date_modified": "2024-01-05T00:00:00Z", "authors": [{"name": "Kay"}]}
            ]}""", "https://j.example/feed.json", "application/feed+json")

        assertEquals("json", feed.format)
        assertEquals("J", feed.title)
        assertEquals("https://j.example/feed.json", feed.selfUrl)
        val (a, b) = feed.items
        assertEquals("1", a.id)
        assertEquals("https://j.example/p/1", a.url)
        // The item has no authors of its own, so the feed-level author is used.
        assertEquals("Jay", a.author)
        assertEquals(ms("2024-01-02T10:00:00Z"), a.published)
        assertEquals("<p>Hi <img src=\"https://j.example/i.png\"></p>", a.contentHtml)
        // With no explicit image field, the first img in the content becomes the item image,
        // already resolved.
        assertEquals("https://j.example/i.png", a.imageUrl)
        assertEquals(listOf(Enclosure("https://j.example/a.mp3", "audio/mpeg", 10)), a.enclosures)
        // A numeric id is turned into its string form.
        assertEquals("2", b.id)
        assertEquals("Kay", b.author)
        // content_text is escaped into a single paragraph, since contentHtml always holds markup.
        assertEquals("<p>Plain</p>", b.contentHtml)
        // Only date_modified is present, so it becomes the published time.
        assertEquals(ms("2024-01-05T00:00:00Z"), b.published)
        // The non-string tag 3 is dropped rather than turned into text.
        assertEquals(listOf("x"), b.categories)
    }

    @Test fun webPageIsNotAFeed() {
        // runCatching keeps the thrown exception so its type can be checked after the call.
        val e = runCatching {
            parse("<!DOCTYPE html><html><head><title>Home</title></head><body><p>Hello</p></body></html>",
                "https://example.com/", "text/html")
        }.exceptionOrNull()
        assertTrue(e is NotAFeed)
    }

    // ---- rules the readers rest on ----

    @Test fun dateForms() {
        val t = ms("2024-01-02T15:04:05Z")
        assertEquals(t, Dates.parse("2024-01-02T15:04:05Z"))
        assertEquals(t, Dates.parse("2024-01-02T16:04:05.000+01:00"))
        // EST is five hours behind UTC, so 10:04:05 there is 15:04:05 UTC.
        assertEquals(t, Dates.parse("Tue, 02 Jan 2024 10:04:05 EST"))
        // The two-digit year, the unpadded day and the zone written as GMT+0 are all accepted.
        assertEquals(t, Dates.parse("Tue, 2 Jan 24 15:04:05 GMT+0"))
        // The asctime layout puts the year last and pads a single-digit day with a space.
        assertEquals(t, Dates.parse("Tue Jan  2 15:04:05 2024"))
        // An ordinal day suffix, the word "at" and a 12-hour clock with PM are understood, and 3
        // PM maps to hour 15.
        assertEquals(t, Dates.parse("January 2nd, 2024 at 3:04:05 PM"))
        assertEquals(ms("2024-01-02T00:00:00Z"), Dates.parse("2024-01-02"))
        // Hour 24 means midnight at the start of the next day.
        assertEquals(ms("2024-01-03T00:00:00Z"), Dates.parse("2024-01-02T24:00:00Z"))
        // The two-digit year 99 is put in the previous century, not the current one.
        assertEquals(ms("1999-01-02T00:00:00Z"), Dates.parse("02 Jan 99"))
        // Unknown zones, impossible days and junk give no date.
        assertNull(Dates.parse("Tue, 02 Jan 2024 10:04:05 XYZ"))
        assertNull(Dates.parse("2023-02-30T00:00:00Z"))
        assertNull(Dates.parse("yesterday"))
    }

    /**
     * Only the title is read, so each charset case turns on the decoding of a few non-ASCII
     * characters.
     */
    private fun rssTitle(bytes: ByteArray, type: String?) =
        FeedParser.parse(bytes, "https://c.example/", type).title

    @Test fun charsetDecoding() {
        val cp1252 = charset("windows-1252")
        // Builds the smallest RSS document with an optional encoding declaration and a title to
        // decode.
        fun doc(decl: String, title: String = "Café ñ") =
            "<?xml version=\"1.0\"$decl?><rss><channel><title>$title</title></channel></rss>"
        // A Latin-1 label is read as windows-1252 (0x80 is the euro sign there).
        assertEquals("€ café", rssTitle(doc(" encoding=\"ISO-8859-1\"", "€ café").toByteArray(cp1252), null))
        // The declaration outranks the header.
        assertEquals("Café ñ", rssTitle(doc(" encoding=\"UTF-8\"").toByteArray(), "text/xml; charset=iso-8859-1"))
        // No declaration: the header's charset.
        assertEquals("Привет", rssTitle(doc("", "Привет").toByteArray(charset("KOI8-R")), "text/xml; charset=KOI8-R"))
        // Neither: UTF-8 when the bytes are UTF-8, else windows-1252.
        assertEquals("Café ñ", rssTitle(doc("").toByteArray(), null))
        assertEquals("€ café", rssTitle(doc("", "€ café").toByteArray(cp1252), null))
        // A BOM wins over everything, UTF-8 and UTF-16 alike; UTF-16 without one is told by its zero bytes.
        val bom = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())
        // The bytes are UTF-8 but declare ISO-8859-1, so the title decodes correctly only if the
        // BOM is obeyed; otherwise each two-byte character would become two windows-1252
        // characters.
        assertEquals("Café ñ", rssTitle(bom + doc(" encoding=\"ISO-8859-1\"").toByteArray(), null))
        // Java's UTF-16 encoder writes a big-endian BOM, so this case covers UTF-16 with a BOM,
        // and the next line covers UTF-16 without one.
        assertEquals("Café ñ", rssTitle(doc("").toByteArray(Charsets.UTF_16), null))
        assertEquals("Café ñ", rssTitle(doc("").toByteArray(Charsets.UTF_16LE), null))
    }

    @Test fun authorForms() {
        val feed = parse("""<rss xmlns:itunes="http://www.itunes.com/dtds/podcast-1.0.dtd"><channel>
            <title>P</title><link>https://p.example/</link>
            <itunes:author>Show Host</itunes:author>
            <item><guid>1</guid><author>a@p.example (Ann Alder)</author></item>
            <item><guid>2</guid><author>"Bo Brook" &lt;bo@p.example&gt;</author></item>
            <item><guid>3</guid><author>cy@p.example</author></item>
            <item><guid>4</guid><author>noreply@p.example</author></item>
            <item><guid>5</guid><itunes:author>Di  Dale</itunes:author></item>
            <item><guid>6</guid></item>
            </channel></rss>""", "https://p.example/feed")
        // In order: the name in parentheses; the quoted name before an angle-bracketed address; a
        // bare address kept as it is; the noreply address replaced by the channel's itunes:author;
        // the double space collapsed; and an item with no author taking the channel's
        // itunes:author.
        assertEquals(
            listOf("Ann Alder", "Bo Brook", "cy@p.example", "Show Host", "Di Dale", "Show Host"),
            feed.items.map { it.author },
        )
    }
}
