/*
 * Picks the URL an img element should display, and flags images that look like tracking pixels.
 * bestSource checks sources in a fixed order: srcset (lazy-load srcset attributes before the plain
 * one), then lazy data-* attributes, then src filtered by PLACEHOLDER. srcset text is split by
 * parseSrcset and narrowed by pickFromSrcset. isTracker works separately on a URL the caller has
 * already resolved, checking declared size, inline style, host and then path. The object holds
 * only constant lists and regexes, so no call order matters.
 */
package com.dorlarex.feeds.core.html

import org.jsoup.nodes.Element

/** Image handling: best-source picking, tracker detection, placeholders. */
object Images {

    /**
     * Default width for pickFromSrcset, in CSS pixels.
     */
    const val TARGET_WIDTH: Int = 1200

    private val LAZY_SRC = listOf(
        "data-src", "data-lazy-src", "data-original", "data-actualsrc",
        "data-hi-res-src", "data-url",
    )
    private val LAZY_SRCSET = listOf("data-srcset", "data-lazy-srcset")
    private val PLACEHOLDER = Regex(
        "^data:|blank\\.(gif|png)|spacer\\.gif|placeholder|transparent\\.(gif|png)|lazy[-_]?load|1x1\\.",
        RegexOption.IGNORE_CASE
    )

    /** src or null (garbage / empty-data placeholder). */
    fun usableSrc(img: Element): String? {
        val s = img.attr("src").trim()
        return if (s.isNotEmpty() && !PLACEHOLDER.containsMatchIn(s)) s else null
    }

    /** Choose the best image URL to show, or null to drop. */
    fun bestSource(img: Element): String? {
        // srcset first: the first non-blank lazy srcset, otherwise the plain one
        val srcset = LAZY_SRCSET.map { img.attr(it) }.firstOrNull { it.isNotBlank() } ?: img.attr("srcset")
        // Falls through when the srcset is empty or holds only data: URLs.
        pickFromSrcset(srcset)?.let { return it }
        // then data-* lazy attributes
        for (a in LAZY_SRC) {
            val v = img.attr(a).trim()
            // data: URIs are skipped here, but PLACEHOLDER is applied only to src.
            if (v.isNotEmpty() && !v.startsWith("data:")) return v
        }
        // finally a real src (not placeholder)
        return usableSrc(img)
    }

    /** Pick from srcset near [target] px. Prefer smallest >= target; else largest. */
    fun pickFromSrcset(srcset: String, target: Int = TARGET_WIDTH): String? {
        val cands = parseSrcset(srcset).filter { !it.url.startsWith("data:") }
        if (cands.isEmpty()) return null
        val withW = cands.filter { it.width != null }
        if (withW.isNotEmpty()) {
            // Widths 400, 800, 1600 and 2400 with target 1200 give 1600; widths 400 and 800 alone
            // give 800.
            val atLeast = withW.filter { it.width!! >= target }
            val chosen = if (atLeast.isNotEmpty()) {
                atLeast.minByOrNull { it.width!! }
            } else {
                withW.maxByOrNull { it.width!! }
            }
            return chosen?.url
        }
        // density descriptors (1x/2x)
        val pairs = cands.map { it to (it.density ?: 1.0) }
        val upTo2 = pairs.filter { it.second <= 2.0 }
        // Densities 1x, 2x and 3x give 2x; only 3x and 4x give 3x.
        val chosen = if (upTo2.isNotEmpty()) upTo2.maxByOrNull { it.second } else pairs.minByOrNull { it.second }
        return chosen?.first?.url
    }

    data class Candidate(val url: String, val width: Int?, val density: Double?)

    fun parseSrcset(srcset: String): List<Candidate> {
        val s = srcset
        val out = ArrayList<Candidate>()
        var i = 0
        val n = s.length
        while (i < n) {
            while (i < n && (s[i].isWhitespace() || s[i] == ',')) i++
            if (i >= n) break
            // token up to whitespace
            var j = i
            while (j < n && !s[j].isWhitespace()) j++
            var url = s.substring(i, j)
            var next = j
            var desc = ""
            // A trailing comma ends the candidate with no descriptor, as with "a.jpg" in "a.jpg,
            // b.jpg 2x".
            if (url.endsWith(",")) {
                url = url.trimEnd(',')
            } else {
                // read descriptor until comma (handle parentheses like "(min-width: 600px) 2x")
                var k = j
                var depth = 0
                // depth keeps commas inside parentheses from ending the descriptor.
                while (k < n && (s[k] != ',' || depth != 0)) {
                    if (s[k] == '(') depth++ else if (s[k] == ')') depth--
                    k++
                }
                desc = s.substring(j, k).trim()
                next = k
            }
            if (url.isNotEmpty()) {
                var width: Int? = null
                var density: Double? = null
                for (tok in desc.split(Regex("\\s+")).filter { it.isNotEmpty() }) {
                    when {
                        // "800w" gives 800 and "1.5w" gives 1; a non-numeric value gives null. If
                        // a kind appears twice, the later token wins.
                        tok.endsWith("w") -> width = tok.dropLast(1).toDoubleOrNull()?.toInt()
                        tok.endsWith("x") -> density = tok.dropLast(1).toDoubleOrNull()
                    }
                }
                out.add(Candidate(url, width, density))
            }
            i = next
        }
        return out
    }

    private val TRACKER_HOSTS = listOf(
        "feeds.feedburner.com", "feedproxy.google.com", "pixel.wp.com",
        "stats.wordpress.com", "feedsportal.com", "doubleclick.net",
        "google-analytics.com", "googletagmanager.com", "pixel.quantserve.com",
        "scorecardresearch.com", "facebook.com", "pixel.facebook.com",
        "analytics.twitter.com", "t.co", "bat.bing.com", "counter.yadro.ru",
        "pixel.mathtag.com", "ads.pinterest.com", "track.hubspot.com",
        "list-manage.com", "mailchimp.com", "pixel.substack.com",
        "eotrx.substackcdn.com", "feeds.wordpress.com", "piwik.", "matomo.",
    )

    private val TRACKER_PATH = Regex(
        "/(~r|~ff|~a)/|/pixel(\\.gif|\\.png)?(\\?|$)|/track(ing)?/(open|pixel)|/_/stat\\b|/beacon\\b|/open\\.(gif|php)",
        RegexOption.IGNORE_CASE,
    )

    private val ONE_PX = Regex("^\\s*[01](px)?\\s*$") // width/height exactly 0 or 1
    private val STYLE_ONE_PX =
        Regex("(^|;)\\s*(width|height)\\s*:\\s*[01]px", RegexOption.IGNORE_CASE)

    /** Selected image resolves to a tracker/infra pixel. */
    fun isTracker(img: Element, resolvedSrc: String): Boolean {
        // declared 0 or 1 px wide or high
        val w = img.attr("width")
        val h = img.attr("height")
        // The whole attribute value must be 0 or 1, optionally with px, so "1" and "0px" match but
        // "10" does not.
        if ((ONE_PX.matches(w) && img.hasAttr("width")) || (ONE_PX.matches(h) && img.hasAttr("height"))) return true
        val style = img.attr("style")
        if (STYLE_ONE_PX.containsMatchIn(style)) return true
        // A URL that cannot be parsed, or has no host, is never treated as a tracker here.
        val u = Urls.parse(resolvedSrc) ?: return false
        val host = u.host?.lowercase() ?: return false
        // Entries ending in "." match a host prefix, so "piwik." matches "piwik.example.org".
        // Other entries match the exact host or a subdomain, so "t.co" matches "x.t.co" but not
        // "at.co".
        if (TRACKER_HOSTS.any { h2 -> if (h2.endsWith(".")) host.startsWith(h2) else (host == h2 || host.endsWith(".$h2")) }) {
            return true
        }
        // The query is joined back with "?" so patterns such as the pixel rule, which looks for
        // "?" or the end, can see it.
        val pq = (u.rawPath ?: "") + (u.rawQuery?.let { "?$it" } ?: "")
        return TRACKER_PATH.containsMatchIn(pq)
    }
}
