package com.dorlarex.feeds.core.feed

import org.jsoup.Jsoup
import org.jsoup.nodes.CDataNode
import org.jsoup.nodes.Element
import org.jsoup.nodes.TextNode
import org.jsoup.parser.Parser
import java.net.URI
import java.net.URL

/**
 * Text helpers for feed content: plain text and html values, url resolution and tracker detection.
 */
internal object FeedText {

    /**
     * These code points are listed separately because a plain \s does not match no-break, figure,
     * narrow no-break or zero-width spaces.
     */
    private val WS = Regex("[\\s\\u00A0\\u2007\\u202F\\u200B]+")
    private val ENTITY = Regex("&(#\\d{1,7}|#[xX][0-9a-fA-F]{1,6}|[A-Za-z][A-Za-z0-9]{1,31});")
    private val INLINE_TAG = Regex(
        "</?(?:b|i|em|strong|span|a|code|br|sup|sub|small|abbr|cite|q|mark|u|s|del|ins|font|p" +
            "|wbr|tt|kbd|var)(?:\\s[^<>]*)?/?>",
        RegexOption.IGNORE_CASE
    )

    /** collapse any whitespace run (including nbsp and friends) into a single space, trimmed. */
    fun collapse(s: String): String = s.replace(WS, " ").trim()

    /**
     * Plain text of a text-kind value: entities are unescaped, inline tags are dropped when
     * [stripTags] is set, and whitespace is collapsed.
     */
    fun plain(raw: String, stripTags: Boolean = true): String {
        var s = raw
        // Entities are unescaped before tags are stripped, so escaped inline tags such as
        // "&lt;b&gt;" are removed as well.
        if (ENTITY.containsMatchIn(s)) s = Parser.unescapeEntities(s, false)
        // Only the listed inline tags are removed; block tags such as div stay in the text.
        if (stripTags && '<' in s) s = s.replace(INLINE_TAG, "")
        return collapse(s)
    }

    /** plain-text of an html fragment (summary fallbacks). */
    fun htmlToPlain(html: String): String {
        if ('<' !in html && '&' !in html) return collapse(html)
        return collapse(Jsoup.parseBodyFragment(html).text())
    }

    /**
     * Clean an html-kind value. Some feeds escape their markup, so re-encoded
     * markup - which contains no raw tags - is unescaped back to its tags.
     */
    fun html(raw: String): String {
        var s = raw.trim()
        // Only applies when there are no raw tags, so real markup holding literal "&lt;" text is
        // not unescaped a second time.
        if ('<' !in s && s.contains("&lt;") && s.contains("&gt;")) {
            s = Parser.unescapeEntities(s, false).trim()
        }
        return s
    }

    /** wrap plain text in paragraph markup (text-only rss item bodies). */
    fun textToHtml(text: String): String {
        val t = text.trim().replace("\r\n", "\n")
        if (t.isEmpty()) return ""
        // Blank lines split paragraphs and single newlines become <br>. Escaping comes first so
        // the added <br> survives: "a\n\nb\nc" gives "<p>a</p><p>b<br>c</p>".
        return t.split(Regex("\n\\s*\n")).joinToString("") { para ->
            "<p>" + org.jsoup.nodes.Entities.escape(para.trim()).replace("\n", "<br>") + "</p>"
        }
    }

    // ---- xml extraction ----

    /** inner markup of an element (for atom <content> / <description> written inline as html) */
    fun inner(el: Element): String {
        // With no child elements the text comes back unescaped, so markup sent as escaped text or
        // CDATA is returned as markup.
        if (el.children().isEmpty()) return el.wholeText()
        val sb = StringBuilder()
        for (node in el.childNodes()) {
            // CDATA is already markup and is appended as is. Plain text is re-escaped so it is not
            // read as tags once mixed with elements.
            when (node) {
                is CDataNode -> sb.append(node.wholeText)
                is TextNode -> sb.append(org.jsoup.nodes.Entities.escape(node.wholeText))
                is Element -> sb.append(node.outerHtml())
            }
        }
        return sb.toString()
    }

    // ---- urls ----

    private val URL_ATTRS = listOf("href", "src", "poster", "data-src")
    private val SCHEME = Regex("^[A-Za-z][A-Za-z0-9+.-]*:")

    /** rewrite relative urls in feed html against the given base */
    fun absolutize(html: String, base: String): String {
        if (base.isBlank() || html.isEmpty()) return html
        // A cheap pre-check before parsing. "src" also covers srcset and data-src.
        if (!(html.contains("href", true) || html.contains("src", true) ||
                html.contains("poster", true))
        ) return html
        val body: Element = Jsoup.parseBodyFragment(html).body()
        var changed = false
        for (el in body.allElements) {
            for (attr in URL_ATTRS) {
                val v = el.attr(attr)
                if (v.isEmpty()) continue
                val t = v.trim()
                // Fragments and values with any scheme (http:, mailto:, data:) are left alone. A
                // "//host/x" value has no scheme and is resolved against the base.
                if (t.startsWith("#") || SCHEME.containsMatchIn(t)) continue
                val resolved = resolve(base, t)
                if (resolved.isNotEmpty() && resolved != v) {
                    el.attr(attr, resolved)
                    changed = true
                }
            }
            val srcset = el.attr("srcset")
            if (srcset.isNotEmpty()) {
                // Each candidate keeps its descriptor: "a.jpg 2x" becomes the resolved url plus "
                // 2x". Candidates are rejoined with ", ".
                val parts = srcset.split(',').joinToString(", ") { candidate ->
                    val pieces = candidate.trim().split(Regex("\\s+"), 2)
                    var u = pieces[0]
                    if (u.isNotEmpty() && !SCHEME.containsMatchIn(u)) {
                        u = resolve(base, u).ifEmpty { u }
                    }
                    if (pieces.size > 1) u + " " + pieces[1] else u
                }
                if (parts != srcset) {
                    el.attr("srcset", parts)
                    changed = true
                }
            }
        }
        // Unchanged input is returned as given, not re-serialized.
        if (!changed) return html
        // keep the markup as written, without added indentation
        body.ownerDocument()?.outputSettings()?.prettyPrint(false)
        return body.html()
    }

    /** resolve a url against a base, returning "" when it is empty or cannot be resolved */
    fun resolve(base: String, ref: String?): String {
        val r = ref?.trim()?.replace(Regex("[\\r\\n\\t]"), "") ?: return ""
        if (r.isEmpty()) return ""
        // A value with a scheme is returned even when there is no base.
        if (SCHEME.containsMatchIn(r)) return r
        if (base.isBlank()) return ""
        return try {
            URL(URL(base), r).toExternalForm()
        } catch (e: Exception) {
            ""
        }
    }

    /** host of a url, lowercase, without the www prefix ("" when unparseable) */
    fun host(url: String): String = try {
        URI(url.trim().replace(" ", "%20")).host.orEmpty().lowercase().removePrefix("www.")
    } catch (e: Exception) {
        ""
    }

    fun isHttp(url: String): Boolean =
        url.startsWith("http://", true) || url.startsWith("https://", true)

    // ---- tracking ----

    private val TRACKER_HOSTS = listOf(
        "feeds.feedburner.com", "feedproxy.google.com", "pixel.wp.com",
        "stats.wordpress.com", "feeds.wordpress.com", "www.google-analytics.com",
        "google-analytics.com", "pixel.quantserve.com", "ad.doubleclick.net",
        "stats.g.doubleclick.net", "b.scorecardresearch.com", "sb.scorecardresearch.com",
        "s.w.org", "medium.com/_/stat", "feeds.feedblitz.com",
        "assets.feedblitz.com", "counter.theconversation.com"
    )

    private val TRACKER_PATHS = listOf("/~r/", "/~ff/", "/~a/", "/_/stat", "/pixel.gif")

    /** feed tracking endpoints and pixels, never real content */
    fun isTracker(url: String): Boolean {
        val h = host(url)
        val u = url.lowercase()
        // Entries containing "/" are matched anywhere in the lowercase url; the others match the
        // host or any of its subdomains.
        if (TRACKER_HOSTS.any { '/' in it && u.contains(it) }) return true
        if (TRACKER_HOSTS.any { '/' !in it && (h == it.removePrefix("www.") || h.endsWith(".$it")) }) {
            return true
        }
        return h.isNotEmpty() && TRACKER_PATHS.any { u.contains(it) }
    }

    /** the first real image in an html summary (hero for text-only items) */
    fun firstImage(html: String, base: String): String {
        if (!html.contains("<img", true)) return ""
        val body = Jsoup.parseBodyFragment(html)
        for (img in body.select("img")) {
            val src = img.attr("src").ifBlank { img.attr("data-src") }.trim()
            if (src.isEmpty() || src.startsWith("data:", true)) continue
            val w = img.attr("width").trim().removeSuffix("px")
            val h = img.attr("height").trim().removeSuffix("px")
            // 0- or 1-pixel images, including "1px", are treated as tracking pixels.
            if (w == "1" || h == "1" || w == "0" || h == "0") continue
            val resolved = resolve(base, src)
            if (resolved.isEmpty() || isTracker(resolved)) continue
            return resolved
        }
        return ""
    }

    fun isImage(type: String, url: String): Boolean = when {
        type.startsWith("image/", true) -> true
        // A declared non-image type wins over the file extension.
        type.isNotBlank() -> false
        else -> {
            val path = url.substringBefore('?').substringBefore('#').lowercase()
            path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".png") ||
                path.endsWith(".gif") || path.endsWith(".webp") || path.endsWith(".avif")
        }
    }
}
