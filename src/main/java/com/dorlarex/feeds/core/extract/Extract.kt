/*
 * Turns a fetched HTML page into an Extracted article. The lead image is taken from the page's
 * og:image, then twitter:image metadata, resolved against the page address and kept only if http.
 * Readability then picks the article: its title is collapsed, its byline trimmed and its content
 * sanitised the same way feed HTML is. The sanitised body's plain-text length decides whether the
 * page counts as a full article. When no metadata image qualifies, the body's first image stands
 * in.
 */
package com.dorlarex.feeds.core.extract

import com.dorlarex.feeds.core.Extracted
import com.dorlarex.feeds.core.feed.FeedText
import com.dorlarex.feeds.core.html.Sanitize
import com.dorlarex.feeds.core.html.Urls
import net.dankito.readability4j.extended.Readability4JExtended
import org.jsoup.Jsoup

/**
 * Webpage text: Readability (readability4j, a port of Mozilla Readability) picks the
 * article out of a fetched page, and its content is cleaned like feed text. No IO.
 */
object Extract {

    /**
     * Below this much plain text the page is taken for a paywall, login or consent page,
     * the same bar under which Store.looksSummaryOnly calls a text a summary.
     */
    private const val MIN_TEXT = 400

    fun webpageText(html: String, url: String): Extracted {
        // Giving Jsoup the page address as base URI lets Readability and Sanitize see relative
        // links against it.
        val doc = Jsoup.parse(html, url)
        // The page's own picture is read before Readability rewrites the document.
        val lead = sequenceOf("meta[property=og:image]", "meta[name=twitter:image]")
            .mapNotNull { doc.selectFirst(it)?.attr("content") }
            .map { Urls.resolve(url, it) }
            .firstOrNull { Urls.isHttp(it) }
        val article = Readability4JExtended(url, doc).parse()
        val title = FeedText.collapse(article.title.orEmpty())
        val byline = article.byline.orEmpty().trim()
        val body = Sanitize.feedHtml(article.content.orEmpty(), url)
        // The length is measured after sanitising, so markup, scripts and dropped elements do not
        // count toward MIN_TEXT.
        val text = Sanitize.plainText(body)
        // A body of 399 plain characters yields false for the full-text flag, 400 yields true.
        return Extracted(
            title, byline, body, text.length, text.length >= MIN_TEXT,
            lead ?: FeedText.firstImage(body, url),
        )
    }
}
