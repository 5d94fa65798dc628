/*
 * Checks the feed-finding rules of Discovery with fixed inputs: feeds declared and linked in a
 * page's HTML, platform addresses mapped straight to their feed addresses, guessed feed addresses
 * for a site, and a YouTube channel read from a page. Each case compares the exact result,
 * including order.
 */
package com.dorlarex.feeds.core.discover

import com.dorlarex.feeds.core.FoundFeed
import org.junit.Assert.assertEquals
import org.junit.Test

class DiscoveryTest {

    @Test fun fromHtmlFindsDeclaredFeedsBeforeCommentsAndLinks() {
        val page = """<html><head><title>My Blog</title>
            <link rel="alternate" type="application/rss+xml" title="Comments" href="/comments/feed/">
            <link rel="alternate stylesheet" type="text/css" href="/style.css">
            <link rel="Alternate" type="application/rss+xml; charset=utf-8" href="/feed/">
            <link rel="alternate" type="application/json" href="/wp-json/wp/v2/posts/1">
            <link rel="alternate" type="application/atom+xml" title="Atom" href="https://blog.example/feed/atom/">
            <link rel="alternate" type="application/feed+json" href="feed.json">
            </head><body>
            <a href="https://www.blog.example/feed">RSS</a>
            <a href="/feedback">Feedback</a>
            <a href="/sitemap.xml">Map</a>
            <a href="https://other.example/podcast.xml">Podcast</a>
            <a href="/rss-readers">Readers</a>
            <a href="/?feed=rss2">Old style</a>
            <a href="/index.rss">Index</a>
            </body></html>"""
        // Declared feeds come first in page order, except that the one titled Comments follows the
        // others. Untitled ones take the page title. rel matches regardless of case, and a type
        // with a charset parameter is accepted. The stylesheet and the application/json link are
        // skipped. feed.json resolves against /posts/hello to /posts/feed.json. Linked addresses
        // come next, titled by their anchor text and with an empty kind. Links on the same site
        // come before other hosts' links. The www /feed link, /feedback, /sitemap.xml and
        // /rss-readers are absent from the result.
        assertEquals(
            listOf(
                FoundFeed("https://blog.example/feed/", "My Blog", "rss"),
                FoundFeed("https://blog.example/feed/atom/", "Atom", "atom"),
                FoundFeed("https://blog.example/posts/feed.json", "My Blog", "json"),
                FoundFeed("https://blog.example/comments/feed/", "Comments", "rss"),
                FoundFeed("https://blog.example/?feed=rss2", "Old style", ""),
                FoundFeed("https://blog.example/index.rss", "Index", ""),
                FoundFeed("https://other.example/podcast.xml", "Podcast", ""),
            ),
            Discovery.fromHtml(page, "https://blog.example/posts/hello"),
        )
    }

    @Test fun specialMapsPlatformAddresses() {
        // A channel id of "UC" plus 22 characters, 24 in all, maps to a feed. "UCshort" is too
        // short and maps to null.
        val channel = "UC" + "a".repeat(22)
        val cases = mapOf(
            "https://www.youtube.com/channel/$channel" to "https://www.youtube.com/feeds/videos.xml?channel_id=$channel",
            "https://www.youtube.com/playlist?list=PL9" to "https://www.youtube.com/feeds/videos.xml?playlist_id=PL9",
            "https://youtu.be/abc?list=PL9" to "https://www.youtube.com/feeds/videos.xml?playlist_id=PL9",
            "https://www.youtube.com/channel/UCshort" to null,
            "https://writer.substack.com/p/post" to "https://writer.substack.com/feed",
            "https://open.substack.com/pub/x" to null,
            "https://medium.com/@ann/some-story" to "https://medium.com/feed/@ann",
            "https://medium.com/tag/kotlin" to "https://medium.com/feed/tag/kotlin",
            "https://medium.com/m/signin" to null,
            "https://ann.medium.com/story" to "https://ann.medium.com/feed",
            "https://github.com/owner/repo.git" to "https://github.com/owner/repo/releases.atom",
            "https://github.com/settings/profile" to null,
            "https://mastodon.social/@alice" to "https://mastodon.social/@alice.rss",
            "https://mastodon.social/@alice/1234" to "https://mastodon.social/@alice.rss",
            "https://mastodon.social/@alice.rss" to "https://mastodon.social/@alice.rss",
            "https://mastodon.social/@alice/followers" to null,
            "https://x.com/@alice" to null,
            "https://www.reddit.com/r/kotlin" to null,
        )
        // Each address is passed as the assertion message, so a failure names the case that broke.
        for ((url, feed) in cases) assertEquals(url, feed, Discovery.special(url))
    }

    @Test fun guessesGiveRootAndDirectoryCandidates() {
        // An address with one directory gives 16 guesses. There are 8 at the root, starting with
        // /feed, and the 9th, g[8], begins the /blog ones. The host's www and port are kept. A
        // bare root gives 8, and a non-http scheme gives none.
        val g = Discovery.guesses("https://www.site.example:8080/blog/post?id=1")
        assertEquals(16, g.size)
        assertEquals("https://www.site.example:8080/feed", g.first())
        assertEquals("https://www.site.example:8080/blog/feed", g[8])
        assertEquals(8, Discovery.guesses("https://site.example").size)
        assertEquals(emptyList<String>(), Discovery.guesses("ftp://site.example/"))
    }

    @Test fun youtubeChannelFromPage() {
        val id = "UC" + "b".repeat(22)
        assertEquals("https://www.youtube.com/feeds/videos.xml?channel_id=$id",
            Discovery.youtubeFromHtml("<script>var d = {\"externalId\": \"$id\"};</script>"))
        // Only a full 24-character channel id is accepted. The short id gives null.
        assertEquals(null, Discovery.youtubeFromHtml("<meta itemprop=\"channelId\" content=\"UCnope\">"))
    }
}
