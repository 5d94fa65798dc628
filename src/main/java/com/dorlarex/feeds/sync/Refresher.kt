/*
 * Runs one refresh pass under a lease held in the store. It fetches each due feed conditionally
 * and ingests what changed, optionally prefetches article texts and pictures, then prunes and
 * trims the picture cache. Each item renews the lease and reports progress first, and the finally
 * block releases the lease. Per-feed and per-text failures are recorded and counted without ending
 * the pass.
 */
package com.dorlarex.feeds.sync

import com.dorlarex.feeds.core.extract.Extract
import com.dorlarex.feeds.core.feed.FeedParser
import com.dorlarex.feeds.core.html.Sanitize
import com.dorlarex.feeds.data.Pictures
import com.dorlarex.feeds.data.Store
import java.io.IOException
import java.nio.charset.Charset

/**
 * The background refresh engine. Takes its store, fetcher and clock as
 * parameters, so it can be tested without a device.
 */
class Refresher(
    private val store: Store,
    private val net: Fetcher,
    private val clock: () -> Long = System::currentTimeMillis,
    private val pictures: Pictures? = null,
    private val progress: (Progress) -> Unit = {},
) {
    // feeds counts every due feed, including those skipped as deleted; fresh sums ingest's return
    // values; failed counts feeds whose fetch or parse threw.
    class Result(val feeds: Int, val fresh: Int, val failed: Int, val texts: Int)

    fun run(
        owner: String,
        all: Boolean,
        aheadTexts: Boolean,
        mutedWords: List<String>,
        budgetBytes: Long = 500L shl 20,
    ): Result? {
        if (!store.takeRefresh(owner, clock())) return null
        try {
            val due = store.due(clock(), all)
            var fresh = 0
            var failed = 0

            // Feeds. The lease is renewed between feeds.
            for ((i, feed) in due.withIndex()) {
                // Progress is reported before each item, so 3 due feeds report 0/3, 1/3 and 2/3,
                // then 3/3 "done" at the end.
                progress(Progress(i, due.size, "feeds"))
                store.renewRefresh(owner, clock())
                // Skip feeds deleted since the list was taken.
                if (!store.exists(feed.id)) continue
                try {
                    val (etag, lm) = store.conditional(feed.id)
                    val r = net.get(feed.url, etag, lm)
                    if (r.status == 304) {
                        store.fetched(feed.id, clock(), null)
                    } else {
                        val parsed = FeedParser.parse(r.bytes, r.url, r.contentType)
                        // Global and per-feed words are merged; a feed list of " Sale, ,ad" adds
                        // "sale" and "ad", and its blank entry is filtered out.
                        val muted = (mutedWords + feed.muted.split(","))
                            .map { it.trim().lowercase() }.filter { it.isNotEmpty() }
                        // Muting is a substring test, so the muted word "ad" also matches text
                        // containing "read".
                        fresh += store.ingest(
                            feedId = feed.id,
                            parsed = parsed,
                            etag = r.etag,
                            lastModified = r.lastModified,
                            now = clock(),
                            toSummary = { Sanitize.summary(it) },
                            toText = { Sanitize.plainText(it) },
                            // True when the text contains a muted word.
                            { text -> muted.any { it in text.lowercase() } },
                        )
                    }
                } catch (e: Exception) {
                    failed++
                    // Every failure is recorded with its message.
                    try {
                        // The message is cut to 200 characters, with the class name used when
                        // there is none; a failure to record it is swallowed so the loop goes on.
                        store.fetched(feed.id, clock(), (e.message ?: e.javaClass.simpleName).take(200))
                    } catch (_: Exception) {
                    }
                }
            }

            // Article texts, when asked for.
            var texts = 0
            if (aheadTexts) {
                // At most 60 texts per pass. An IOException leaves the item for a later pass,
                // while any other error stores an empty, unusable text.
                val want = store.textsWanted(60)
                for ((i, item) in want.withIndex()) {
                    val (id, link) = item
                    progress(Progress(i, want.size, "texts"))
                    store.renewRefresh(owner, clock())
                    try {
                        val r = net.get(link, "", "")
                        val page = text(r)
                        val ext = Extract.webpageText(page, r.url)
                        store.putText(id, ext.html, ext.usable, ext.leadImageUrl, clock())
                        texts++
                    } catch (e: IOException) {
                        // Network errors leave the text unrecorded.
                    } catch (e: Exception) {
                        store.putText(id, "", false, "", clock())
                    }
                }

                // Pictures, when a picture cache is given.
                pictures?.let { p ->
                    val wanted = store.picturesWanted(100)
                    // Pictures are fetched only when ahead texts are on, up to 100 per pass; an
                    // exception from fetch is not caught here and ends the pass after the lease is
                    // released.
                    for ((i, item) in wanted.withIndex()) {
                        val (id, link) = item
                        progress(Progress(i, wanted.size, "pictures"))
                        store.renewRefresh(owner, clock())
                        p.fetch(link, id)
                    }
                }
            }

            // Housekeeping.
            try {
                // Failures here are dropped, so last_refresh is still written and a result
                // returned.
                store.prune(clock())
                pictures?.evict(budgetBytes)
            } catch (e: Exception) {
                // Housekeeping failures don't fail the run.
            }
            store.setMeta("last_refresh", clock().toString())
            progress(Progress(due.size, due.size, "done"))
            return Result(due.size, fresh, failed, texts)
        } finally {
            store.releaseRefresh(owner)
        }
    }

    companion object {
        /**
         * Decodes a page's bytes. The character set is the Content-Type
         * header's if it names one, else the page's own <meta charset>, else
         * UTF-8.
         */
        fun text(a: Answer): String {
            // The "charset=" match is case-sensitive; "text/html; charset=\"ISO-8859-1\"; x=y"
            // yields ISO-8859-1 after cutting at ';' and stripping quotes.
            val header = a.contentType?.substringAfter("charset=", "")
                ?.substringBefore(';')?.trim()?.trim('"') ?: ""
            // Only the first 4096 bytes are scanned, decoded as ISO-8859-1 so each byte maps to
            // one char and ASCII markup reads the same whatever the page's real encoding.
            val meta = Regex("""<meta[^>]+charset=["']?([A-Za-z0-9_-]+)""", RegexOption.IGNORE_CASE)
                .find(String(a.bytes, 0, minOf(a.bytes.size, 4096), Charsets.ISO_8859_1))?.groupValues?.get(1)
            // A name that is empty or rejected by Charset.forName is skipped, so an unknown header
            // name falls through to the meta name, then UTF-8.
            val charset = listOf(header, meta ?: "")
                .firstNotNullOfOrNull { if (it.isNotEmpty()) runCatching { Charset.forName(it) }.getOrNull() else null }
                ?: Charsets.UTF_8
            return a.bytes.toString(charset)
        }
    }
}
