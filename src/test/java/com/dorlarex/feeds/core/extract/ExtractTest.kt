/*
 * Feeds raw HTML pages and their URLs to Extract.webpageText and checks the reader view it builds:
 * page title, byline, cleaned article HTML, text length, a usable flag and a lead image. A full
 * news article must come out usable, with navigation, scripts and footer left out and every link
 * and image made absolute. A short sign-in wall must not come out usable.
 */
package com.dorlarex.feeds.core.extract

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ExtractTest {

    private val para = "The river rose all night, and by morning the old bridge was gone. " +
        "Neighbours gathered on the bank to watch the water carry fence posts and garden chairs downstream. "

    @Test fun articlePageIsUsable() {
        val page = """<!DOCTYPE html><html><head><title>Flood takes the bridge | Town News</title>
            <meta property="og:image" content="/img/bridge.jpg">
            <meta name="author" content="Dana Reyes"></head><body>
            <nav><a href="/">Home</a> <a href="/sports">Sports</a></nav>
            <article><h1>Flood takes the bridge</h1>
              <p>${para.repeat(2)}</p>
              <p>${para.repeat(2)} See <a href="/maps/river">the map</a>.</p>
              <p>${para.repeat(2)}</p>
              <img src="photos/1.jpg" alt="Water">
            </article>
            <footer>© Town News</footer><script>track()</script></body></html>"""
        val got = Extract.webpageText(page, "https://news.example/2024/flood")
        assertEquals("Flood takes the bridge | Town News", got.title)
        assertEquals("Dana Reyes", got.byline)
        assertTrue(got.usable)
        // Six copies of the 165-character para come to 990 characters, so passing 1000 also needs
        // the rest of the article text to be counted.
        assertTrue(got.textLength > 1000)
        assertTrue(got.html, got.html.contains("<a href=\"https://news.example/maps/river\">the map</a>"))
        // The relative photos/1.jpg resolves against the page's directory, so the directory
        // segment stays in the path, whereas /maps/river and /img/bridge.jpg replace the whole
        // path.
        assertTrue(got.html, got.html.contains("<img src=\"https://news.example/2024/photos/1.jpg\""))
        assertFalse(got.html, got.html.contains("script") || got.html.contains("Sports"))
        // The og:image meta outranks the img inside the article.
        assertEquals("https://news.example/img/bridge.jpg", got.leadImageUrl)
    }

    @Test fun thinPageIsNotUsable() {
        val page = """<html><head><title>Sign in</title></head><body>
            <div><p>Please sign in to keep reading. <img src="https://cdn.example/lock.png"></p></div></body></html>"""
        val got = Extract.webpageText(page, "https://paper.example/story")
        assertEquals("Sign in", got.title)
        assertFalse(got.usable)
        assertTrue(got.textLength < 400)
        // Without a page picture, the first image of the text leads.
        assertEquals("https://cdn.example/lock.png", got.leadImageUrl)
    }
}
