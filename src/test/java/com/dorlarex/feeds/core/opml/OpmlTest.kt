/*
 * Reads a nested OPML document with Opml.read into a flat list of OpmlFeed values, each holding
 * its feed URL, title, site URL and the path of folder labels above it. It then writes that list
 * with Opml.write and reads it back, and the result must be identical, so folders, titles and
 * fallbacks all survive the round trip.
 */
package com.dorlarex.feeds.core.opml

import com.dorlarex.feeds.core.OpmlFeed
import org.junit.Assert.assertEquals
import org.junit.Test

class OpmlTest {

    @Test fun nestedFoldersSurviveTheRoundTrip() {
        val file = """<?xml version="1.0" encoding="UTF-8"?>
            <opml version="2.0"><head><title>Mine</title></head><body>
              <outline type="rss" text="Loose" xmlUrl="https://a.example/feed"/>
              <outline text="Tech &amp; Science">
                <outline type="rss" title="B &lt;News&gt;" text="ignored" xmlUrl="https://b.example/rss" htmlUrl="https://b.example/"/>
                <outline text="Deep">
                  <outline type="rss" text="C" xmlUrl="https://c.example/atom"/>
                </outline>
                <outline>
                  <outline type="rss" xmlUrl="https://d.example/feed.json"/>
                </outline>
              </outline>
              <outline text="Dupes"><outline type="rss" text="Again" xmlUrl="https://a.example/feed"/></outline>
            </body></opml>"""
        // Entities are decoded, title is preferred over text, and the second outline for the same
        // URL under Dupes is dropped, so that folder never appears.
        val expected = listOf(
            OpmlFeed("https://a.example/feed", "Loose", "", emptyList()),
            OpmlFeed("https://b.example/rss", "B <News>", "https://b.example/", listOf("Tech & Science")),
            OpmlFeed("https://c.example/atom", "C", "", listOf("Tech & Science", "Deep")),
            // An unlabelled group adds no level; a missing title falls back to the url.
            OpmlFeed("https://d.example/feed.json", "https://d.example/feed.json", "", listOf("Tech & Science")),
        )
        val feeds = Opml.read(file.toByteArray())
        assertEquals(expected, feeds)
        assertEquals(expected, Opml.read(Opml.write(feeds, "Feeds").toByteArray()))
    }
}
