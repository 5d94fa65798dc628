/*
 * Checks the HTML cleaner behind article display. Sanitize.feedHtml reduces arbitrary markup to a
 * small set of tags with absolute URLs, turns video iframes into plain links, and drops scripts,
 * forms, hidden blocks and unsafe links. plainText and summary reduce the same input to text, with
 * summary cut to a length limit. Sanitize.videoWatchUrl is checked by itself because feedHtml
 * relies on it to rewrite players.
 */
package com.dorlarex.feeds.core.html

import org.junit.Assert.assertEquals
import org.junit.Test

class SanitizeTest {

    /**
     * Mixes markup the cleaner must keep, rename, unwrap or drop, for both feedHtml and plainText.
     */
    private val article = """
        <div class="post">
          <h2 id="top" class="title">A day out</h2>
          <p style="color:red" class="lede">We went <a href="/places/lake" onclick="track()">to the lake</a>,
            <b>early</b> and <i>happy</i>. <a href="#notes">Notes</a> below.</p>
          <script>track()</script>
          <iframe src="https://www.youtube-nocookie.com/embed/abc123?rel=0" title="The clip"></iframe>
          <div><img src="/pics/lake.jpg" alt="Lake" data-id="9" width="640">Then some <font>loose</font> text.</div>
          <p id="notes">Notes: <a href="javascript:alert(1)">none</a>.</p>
          <p style="display:none">hidden</p>
          <form><input name="q"></form>
        </div>"""

    @Test fun feedHtmlCleansArticle() {
        // The outer div and the font tag are unwrapped, b and i become strong and em, class,
        // style, onclick and data-id are removed, the javascript: link keeps only its text, and
        // the display:none paragraph and the form disappear. Of the two ids, only the one the
        // #notes link points to survives.
        assertEquals(
            "<h2>A day out</h2>" +
                "<p>We went <a href=\"https://blog.example/places/lake\">to the lake</a>, " +
                "<strong>early</strong> and <em>happy</em>. <a href=\"#notes\">Notes</a> below.</p>" +
                "<p>Video: <a href=\"https://www.youtube.com/watch?v=abc123\">The clip</a></p>" +
                "<p><img src=\"https://blog.example/pics/lake.jpg\" alt=\"Lake\" width=\"640\">Then some loose text.</p>" +
                "<p id=\"notes\">Notes: none.</p>",
            Sanitize.feedHtml(article, "https://blog.example/2024/day-out"),
        )
    }

    @Test fun plainTextAndSummary() {
        // plainText keeps the "hidden" text that feedHtml removes, but never the script's content.
        assertEquals("A day out We went to the lake, early and happy. Notes below. Then some loose text. Notes: none. hidden",
            Sanitize.plainText(article))
        val html = "<p>The first sentence is here. The second one follows it! A third sentence runs on " +
            "and on well past the limit.</p>"
        // Cut at a sentence end, punctuation kept.
        assertEquals("The first sentence is here. The second one follows it!", Sanitize.summary(html, 70))
        // Short text comes back whole.
        assertEquals("The first sentence is here.", Sanitize.summary("<p>The first sentence is here.</p>", 70))
    }

    // ---- rules the cleaning rests on ----

    @Test fun summaryWithoutSentenceEndCutsWordsAndAddsEllipsis() {
        val html = "<p>one two three four, five six seven eight nine ten</p>"
        // The ellipsis counts toward the limit: "five" ends at character 24, so with the "…" it
        // would reach 25, and the cut falls after "four" with the comma dropped. With no space at
        // all, 9 letters plus the ellipsis make exactly 10.
        assertEquals("one two three four…", Sanitize.summary(html, 24))
        assertEquals("abcdefghi…", Sanitize.summary("abcdefghijklmnopqrstuvwxyz", 10))
    }

    @Test fun videoEmbedsBecomeWatchLinks() {
        // Short links, mobile hosts and embed URLs all come back as the one canonical watch URL.
        assertEquals("https://www.youtube.com/watch?v=xyz", Sanitize.videoWatchUrl("https://youtu.be/xyz"))
        assertEquals("https://www.youtube.com/watch?v=xyz", Sanitize.videoWatchUrl("https://m.youtube.com/watch?v=xyz"))
        assertEquals("https://www.youtube.com/playlist?list=PL1",
            Sanitize.videoWatchUrl("https://www.youtube.com/embed/videoseries?list=PL1"))
        // The player path is mapped to the plain video page, and the query is dropped.
        assertEquals("https://vimeo.com/42", Sanitize.videoWatchUrl("https://player.vimeo.com/video/42?h=1"))
        assertEquals("https://vimeo.com/42", Sanitize.videoWatchUrl("https://vimeo.com/42"))
        assertEquals(null, Sanitize.videoWatchUrl("https://ads.example/frame"))
        // Inside a paragraph the link line goes inline; an unknown player is dropped.
        assertEquals("<p>See Video: <a href=\"https://vimeo.com/7\">https://vimeo.com/7</a> now</p>",
            Sanitize.feedHtml("<p>See <iframe src=\"//player.vimeo.com/video/7\"></iframe> now<iframe src=\"/ad\"></iframe></p>",
                "https://s.example/"))
    }

    @Test fun tagsAndAttributes() {
        // xmp becomes pre with whitespace kept, the paragraph's leading space and trailing br go,
        // kbd and var become code and em, the table gets a tbody with border and the non-numeric
        // rowspan dropped, ol keeps start but not type, dd ends up in a blockquote, and the empty
        // p, section and span vanish.
        assertEquals(
            "<pre>  a\n   b</pre><p>x<sup>2</sup> <code>k</code> <em>v</em></p>" +
                "<table><tbody><tr><td colspan=\"2\">c</td><td></td></tr></tbody></table>" +
                "<ol start=\"3\"><li>three</li></ol><blockquote>def</blockquote>",
            Sanitize.feedHtml(
                "<xmp>  a\n   b</xmp><p> x<sup>2</sup> <kbd>k</kbd> <var>v</var><br></p>" +
                    "<table border=1><tr><td colspan=\"2\">c</td><td rowspan=\"x\"></td></tr></table><p></p>" +
                    "<ol start=\"3\" type=\"i\"><li>three</li></ol><dl><dd>def</dd></dl><section><span></span></section>",
                "https://s.example/"),
        )
    }
}
