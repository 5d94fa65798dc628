package com.dorlarex.feeds.core.discover

import com.dorlarex.feeds.core.FoundFeed
import com.dorlarex.feeds.core.html.Urls
import org.jsoup.Jsoup
import java.net.URI

/**
 * Pure discovery logic: parse HTML for declared feeds and feed-looking one-click
 * links, guess well-known feed paths, and special-case the big platforms. No IO.
 */
object Discovery {

    // ---- from an HTML page ----

    fun fromHtml(html: String, pageUrl: String): List<FoundFeed> {
        val doc = Jsoup.parse(html, pageUrl)
        val pageTitle = doc.title().trim()
        val base = doc.baseUri().ifEmpty { pageUrl }
        val found = mutableListOf<FoundFeed>()

        // 1. <link rel="alternate" type="application/...+xml" href=...>
        for (link in doc.select("link[rel][href]")) {
            val rel = link.attr("rel").lowercase().split(Regex("\\s+")).toSet()
            if ("alternate" !in rel) continue
            val kind = FEED_TYPES[link.attr("type").substringBefore(';').trim().lowercase()] ?: continue
            val href = Urls.resolve(base, link.attr("href"))
            if (!Urls.isHttp(href) || NOT_A_FEED.containsMatchIn(href)) continue
            val title = link.attr("title").trim().ifEmpty { pageTitle }
            found += FoundFeed(href, title, kind)
        }
        // Comment feeds are demoted but kept as a last resort.
        val (comments, ordinary) = found.partition { isCommentFeed(it) }

        // 2. One-click links whose URL looks like a feed.
        // Same-host links come before outbound ones.
        val host = Urls.parse(pageUrl)?.host?.lowercase()?.removePrefix("www.")
        val linked = mutableListOf<Pair<FoundFeed, Boolean>>() // feed, sameHost
        for (a in doc.select("a[href]")) {
            val href = Urls.resolve(base, a.attr("href"))
            if (!Urls.isHttp(href)) continue
            val uri = Urls.parse(href) ?: continue
            if (!looksLikeFeed(uri)) continue
            val sameHost = uri.host?.lowercase()?.removePrefix("www.") == host
            val title = a.text().trim().ifEmpty { a.attr("title").trim() }
            linked += FoundFeed(href, title, "") to sameHost
        }
        val sameHostLinks = linked.filter { it.second }.map { it.first }
        val outbound = linked.filter { !it.second }.map { it.first }

        return (ordinary + comments + sameHostLinks + outbound).distinctBy { key(it.url) }
    }

    private val FEED_TYPES = mapOf(
        "application/rss+xml" to "rss",
        "application/atom+xml" to "atom",
        "application/feed+json" to "json",
        "application/json" to "json",
        "application/rdf+xml" to "rdf"
    )

    // REST-API and oEmbed endpoints that pages declare as JSON alternates.
    private val NOT_A_FEED = Regex("/wp-json/|[?&]rest_route=|oembed", RegexOption.IGNORE_CASE)
    private val COMMENT_FEED = Regex("/comments?/feed|/feeds?/comments|[?&]feed=comments", RegexOption.IGNORE_CASE)
    private val FEED_PATH = Regex("(^|/)(feed|rss|rss2|atom)(/|\\.(xml|rss|atom|json))?$|\\.(rss|atom)$", RegexOption.IGNORE_CASE)

    private val CHANNEL_ID = Regex("UC[\\w-]{22}")
    private val CHANNEL_IN_PATH = Regex("""/channel/(UC[\w-]{22})""")
    private val CHANNEL_IN_DATA = Regex(""""(?:channelId|externalId|browseId)"\s*:\s*"(UC[\w-]{22})"""")
    private fun youtubeChannelFeed(id: String) =
        "https://www.youtube.com/feeds/videos.xml?channel_id=$id"

    /**
     * Looks for a YouTube channel id in the page HTML and returns the channel's
     * feed URL, or null when none is found.
     */
    fun youtubeFromHtml(html: String): String? {
        val doc = Jsoup.parse(html)
        val id = sequenceOf(
            doc.selectFirst("meta[itemprop=channelId]")?.attr("content"),
            doc.selectFirst("meta[itemprop=identifier]")?.attr("content"),
            doc.selectFirst("link[rel=canonical]")?.attr("href")?.let { CHANNEL_IN_PATH.find(it)?.groupValues?.get(1) },
            doc.selectFirst("meta[property=og:url]")?.attr("content")?.let { CHANNEL_IN_PATH.find(it)?.groupValues?.get(1) },
            doc.select("link[rel=alternate][href*=channel_id=]").firstOrNull()?.attr("href")
                ?.let { Regex("channel_id=(UC[\\w-]{22})").find(it)?.groupValues?.get(1) },
            CHANNEL_IN_DATA.find(html)?.groupValues?.get(1)
        ).firstOrNull { it != null && CHANNEL_ID.matches(it) } ?: return null
        return youtubeChannelFeed(id)
    }

    private fun isCommentFeed(f: FoundFeed): Boolean =
        COMMENT_FEED.containsMatchIn(f.url) || f.title.contains("comments", true)

    private fun looksLikeFeed(uri: URI): Boolean {
        val path = uri.rawPath ?: ""
        if (path.contains("sitemap", true)) return false
        if (FEED_PATH.containsMatchIn(path)) return true
        // a .xml file whose name is longer than four characters
        if (path.endsWith(".xml", true) &&
            path.substringAfterLast('/').length > 4) return true
        return Urls.query(uri)["feed"] in setOf("rss", "rss2", "atom", "rdf")
    }

    private fun key(url: String): String =
        Urls.parse(url)?.let { "${it.host?.lowercase()?.removePrefix("www.").orEmpty()}${it.rawPath.orEmpty().trimEnd('/')}${it.rawQuery?.let { q -> "?$q" }.orEmpty()}" } ?: url

    // ---- guessed paths ----

    private val GUESS_PATHS = listOf(
        "feed", "rss", "rss.xml", "atom.xml", "feed.xml",
        "index.xml", "feed.json", "index.rss"
    )

    /** Candidates: feeds of the site root, plus feeds within the page's own path. */
    fun guesses(pageUrl: String): List<String> {
        val uri = Urls.parse(pageUrl) ?: return emptyList()
        val scheme = uri.scheme?.lowercase()?.takeIf { it == "http" || it == "https" } ?: return emptyList()
        val host = uri.host?.lowercase() ?: return emptyList()
        val authority = "$scheme://$host${if (uri.port == -1) "" else ":${uri.port}"}"
        val dir = (uri.rawPath ?: "").ifEmpty { "/" }
        val dirBase = authority + dir.substring(0, dir.lastIndexOf('/') + 1) // "…/blog/"
        val bases = if (dirBase == "$authority/") listOf("$authority/") else listOf("$authority/", dirBase)
        return bases.flatMap { base -> GUESS_PATHS.map { base + it } }.toCollection(LinkedHashSet()).toList()
    }

    // ---- special-case rewrites ----

    /**
     * Maps URLs of known platforms to their feed URL. Returns null when no rule
     * applies or the matching rule gives no feed.
     */
    fun special(url: String): String? {
        val uri = Urls.parse(url.trim()) ?: return null
        val host = uri.host?.lowercase()?.removePrefix("www.") ?: return null
        val seg = (uri.rawPath ?: "").split('/').filter { it.isNotEmpty() }
        val query = Urls.query(uri)
        return RULES.firstOrNull { it.hosts(host) }?.feed?.invoke(host, seg, query)
    }

    private class Rule(
        val name: String,
        val hosts: (String) -> Boolean,
        val feed: (host: String, seg: List<String>, query: Map<String, String>) -> String?
    )

    // A rule's feed() returns null when it recognizes the host but has no usable
    // feed URL for this page.
    private val RULES = listOf(
        Rule("YouTube", { it == "youtube.com" || it == "m.youtube.com" || it == "music.youtube.com" }) { _, seg, q ->
            when {
                q["list"] != null && (seg.firstOrNull() == "playlist" || seg.firstOrNull() == "watch") ->
                    "https://www.youtube.com/feeds/videos.xml?playlist_id=${q["list"]}"
                seg.size >= 2 && seg[0] == "channel" && CHANNEL_ID.matches(seg[1]) ->
                    "https://www.youtube.com/feeds/videos.xml?channel_id=${seg[1]}"
                seg.size >= 2 && seg[0] == "user" ->
                    "https://www.youtube.com/feeds/videos.xml?user=${seg[1]}"
                seg.firstOrNull() == "feeds" -> null // already a feed URL
                else -> null
            }
        },
        Rule("YouTube short links", { it == "youtu.be" }) { _, _, q ->
            q["list"]?.let { "https://www.youtube.com/feeds/videos.xml?playlist_id=$it" }
        },
        // Reddit is recognized, but no feed URL is offered for it.
        Rule("Reddit (feeds gone)", { it == "reddit.com" || it.endsWith(".reddit.com") || it == "redd.it" }) { _, _, _ ->
            null
        },
        Rule("Substack", { it.endsWith(".substack.com") && it != "open.substack.com" }) { host, _, _ -> "https://$host/feed" },
        // medium.com/feed/<user>, /feed/tag/<tag>, or a publication's feed.
        Rule("Medium", { it == "medium.com" }) { _, seg, _ ->
            val first = seg.firstOrNull() ?: return@Rule null
            when {
                first.startsWith("@") -> "https://medium.com/feed/$first"
                first == "feed" -> null // already a feed URL
                first == "tag" && seg.size >= 2 -> "https://medium.com/feed/tag/${seg[1]}"
                first !in MEDIUM_RESERVED -> "https://medium.com/feed/$first" // a publication
                else -> null
            }
        },
        Rule("Medium subdomain", { it.endsWith(".medium.com") && it != "miro.medium.com" && it != "policy.medium.com" && it != "help.medium.com" }) { host, _, _ ->
            "https://$host/feed"
        },
        // GitHub repos: the releases Atom feed.
        Rule("GitHub", { it == "github.com" }) { _, seg, _ ->
            if (seg.size >= 2 && seg[0].lowercase() !in GITHUB_RESERVED)
                "https://github.com/${seg[0]}/${seg[1].removeSuffix(".git")}/releases.atom"
            else null
        },
        // Mastodon-style profiles: a user segment, optionally followed by a numeric status id.
        Rule("Mastodon-style profile", { it !in NOT_MASTODON }) { host, seg, _ ->
            val user = seg.firstOrNull()
            when {
                seg.size > 2 || seg.size == 2 && !seg[1].all { it.isDigit() } -> null
                user != null && MASTODON_USER.matches(user) -> "https://$host/${user.removeSuffix(".rss")}.rss"
                else -> null
            }
        }
    )

    private val MASTODON_USER = Regex("@[A-Za-z0-9_]+(\\.rss)?")

    // Hosts the Mastodon rule never applies to.
    private val NOT_MASTODON = setOf(
        "youtube.com", "m.youtube.com", "medium.com", "tiktok.com",
        "threads.net", "threads.com", "x.com", "twitter.com", "instagram.com",
        "substack.com", "github.com", "figma.com", "vimeo.com", "dribbble.com",
        "behance.net", "pinterest.com", "linkedin.com", "facebook.com"
    )

    private val MEDIUM_RESERVED = setOf(
        "m", "p", "search", "about", "membership", "plans", "creators", "jobs",
        "policy", "topics", "tag", "me"
    )

    private val GITHUB_RESERVED = setOf(
        "orgs", "settings", "topics", "features", "marketplace", "sponsors", "explore",
        "about", "login", "join", "pricing", "enterprise", "collections", "trending",
        "notifications", "pulls", "issues", "search", "apps", "organizations", "new",
        "codespaces", "security", "customer-stories", "readme", "site", "contact"
    )
}
