package com.dorlarex.feeds.core.html

import org.jsoup.Jsoup
import org.jsoup.nodes.Comment
import org.jsoup.nodes.DataNode
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

/**
 * Rebuilds feed HTML into one small, well-formed subtree:
 *
 *  - **comments & junk**: HTML comments, scripts/styles/forms and other
 *    unwanted subtrees are removed, as are hidden elements.
 *  - **media**: embedded players (iframe/object/embed/video/audio) are replaced
 *    by labelled links; YouTube and Vimeo embeds point at their watch pages.
 *    `<picture>` is flattened to its image.
 *  - **images**: the best source is resolved against the base URL; non-http
 *    sources and trackers are dropped.
 *  - **links**: resolved against the base URL; anything that is neither http
 *    nor mailto loses its href. Internal fragment links survive only when
 *    their target survives.
 *  - **tags**: allowed tags keep an allow-listed set of attributes, some tags
 *    are renamed, generic containers are dissolved and everything else is
 *    unwrapped.
 *  - **whitespace**: collapsed and trimmed at block edges.
 */
object Sanitize {

    fun feedHtml(html: String, baseUrl: String): String {
        if (html.isBlank()) return ""
        val doc = Jsoup.parseBodyFragment(html, baseUrl)
        doc.outputSettings().prettyPrint(false)
        val body = doc.body()
        clean(body, baseUrl)
        return body.html().trim()
    }

    /** Plain deterministic text (for tests and feed-card snippets). */
    fun plainText(html: String): String {
        if (html.isBlank()) return ""
        val doc = Jsoup.parseBodyFragment(html)
        doc.select("script, style, noscript, template, svg, head").remove()
        return doc.body().text().trim()
    }

    /** A short teaser, snapped to a sentence boundary where possible. */
    fun summary(html: String, maxChars: Int = 280): String {
        val text = plainText(html)
        if (text.length <= maxChars) return text
        val sb = StringBuilder()
        for (p in SENTENCE_END.split(text)) {
            if (sb.length + (if (sb.isEmpty()) p.length else p.length + 1) > maxChars) break
            if (sb.isNotEmpty()) sb.append(' ')
            sb.append(p)
        }
        if (sb.length >= maxChars / 2) return sb.toString()
        // Too little fits as whole sentences: continue word by word, leaving room for the ellipsis.
        val end = maxChars - 1
        for (w in WHITESPACE.split(text.substring(sb.length).trim())) {
            if (sb.length + (if (sb.isEmpty()) w.length else w.length + 1) > end) break
            if (sb.isNotEmpty()) sb.append(' ')
            sb.append(w)
        }
        if (sb.isEmpty()) sb.append(text, 0, end)
        return sb.toString().trimEnd(' ', ',', ';', ':') + ELLIPSIS
    }

    // ---- implementation -------------------------------------------------

    internal fun clean(body: Element, baseUrl: String) {
        removeComments(body)
        // Embedded players and media become labelled links.
        for (embed in body.select("iframe, embed[src], object[data]").toList()) replaceEmbed(embed, baseUrl)
        for (media in body.select("video, audio").toList()) replaceMedia(media, baseUrl)

        body.select("picture").toList().forEach { flattenPicture(it) }

        // Strip unwanted subtrees outright.
        body.select(REMOVE_WITH_CONTENT).remove()
        body.select("[hidden]").remove()
        body.select("[aria-hidden=true]:not(img)")
            .filter { it.text().isBlank() }
            .forEach { it.remove() }
        // display:none / visibility:hidden subtrees.
        body.select("[style]")
            .filter { HIDDEN_STYLE.containsMatchIn(it.attr("style")) }
            .forEach { it.remove() }

        // Fix URLs and keep only genuinely useful images before structural cleanup.
        for (img in body.select("img").toList()) fixImage(img, baseUrl)
        for (a in body.select("a[href]").toList()) fixLink(a, baseUrl)

        // Bottom-up rebuild: every descendant is already clean by the time we
        // reach a container, so promotion/hoisting composes correctly.
        for (el in body.allElements.drop(1).reversed()) {
            if (el.parent() == null) continue // already detached by a hoist above
            val tag = el.normalName()
            when {
                tag in ALLOWED -> keepAllowedAttributes(el)
                tag in RENAME -> {
                    el.tagName(RENAME.getValue(tag))
                    keepAllowedAttributes(el)
                }
                tag in BLOCK_CONTAINERS -> promoteBlocks(el)
                else -> el.unwrap() // unknown tags are unwrapped, keeping their children
            }
        }

        // Inline text interleaved with blocks under a container becomes its own block.
        wrapLoosePhrasing(body)
        fixInternalLinks(body, baseUrl)
        removeEmpty(body)
        normalizeWhitespace(body)
    }

    private fun removeComments(root: Node) {
        val comments = mutableListOf<Node>()
        root.forEachNode { n -> if (n is Comment) comments.add(n) }
        comments.forEach { it.remove() }
    }

    /** Replace a third-party player with a labeled video link. */
    private fun replaceEmbed(frame: Element, baseUrl: String) {
        val rawSource = listOf("data-src", "data-lazy-src", "src", "data")
            .map { frame.attr(it).trim() }
            .firstOrNull { it.isNotEmpty() && !it.startsWith("about:") }
        val rawUrl = rawSource?.let { Urls.resolve(baseUrl, it) }
        val url = rawUrl?.let(::videoWatchUrl)
        if (url == null) {
            frame.remove()
            return
        }
        val label = frame.attr("title").trim().ifEmpty { url }
        insertLinkLine(frame, "Video: ", url, label)
    }

    /** Replace a `<video>`/`<audio>` element with a labeled media link. */
    private fun replaceMedia(media: Element, baseUrl: String) {
        val raw = media.attr("src").ifBlank { media.selectFirst("source[src]")?.attr("src").orEmpty() }
        val url = if (raw.isBlank()) "" else Urls.resolve(baseUrl, raw)
        if (!Urls.isHttp(url)) {
            media.remove()
            return
        }
        val label = media.attr("title").trim().ifEmpty { url }
        insertLinkLine(media, if (media.normalName() == "audio") "Audio: " else "Video: ", url, label)
    }

    /** Replace [replaced] with [prefix] followed by a link to [href] labelled [label]. */
    private fun insertLinkLine(replaced: Element, prefix: String, href: String, label: String) {
        val link = Element("a").attr("href", href).text(label)
        val parentTag = replaced.parent()?.normalName().orEmpty()
        if (parentTag in INLINE_CONTEXT) {
            // Inline parents take the prefix and the link directly.
            replaced.before(TextNode(prefix))
            replaced.replaceWith(link)
        } else {
            replaced.replaceWith(Element("p").appendText(prefix).appendChild(link))
        }
    }

    /**
     * The watchable URL for a YouTube or Vimeo embed URL, or null when it
     * isn't one the caller can link to.
     */
    internal fun videoWatchUrl(url: String): String? {
        val uri = Urls.parse(url) ?: return null
        val host = uri.host?.lowercase()?.removePrefix("www.")?.removePrefix("m.") ?: return null
        val path = uri.rawPath.orEmpty()
        val qs = Urls.query(uri)
        return when (host) {
            "youtube.com", "youtube-nocookie.com" -> {
                val id = Regex("""^/(?:embed|v|shorts|live)/([A-Za-z0-9_-]+)""")
                    .find(path)?.groupValues?.get(1)
                when {
                    id == "videoseries" -> qs["list"]?.let { "https://www.youtube.com/playlist?list=$it" }
                    id != null -> "https://www.youtube.com/watch?v=$id"
                    path.startsWith("/embed") && qs["list"] != null ->
                        "https://www.youtube.com/playlist?list=${qs["list"]}"
                    path == "/watch" -> qs["v"]?.let { "https://www.youtube.com/watch?v=$it" }
                    else -> null
                }
            }
            "youtu.be" -> path.trim('/').takeIf { it.isNotEmpty() }?.let { "https://www.youtube.com/watch?v=$it" }
            "player.vimeo.com" -> Regex("""^/video/(\d+)""").find(path)?.groupValues?.get(1)
                ?.let { "https://vimeo.com/$it" }
            "vimeo.com" -> Regex("""^/(\d+)""").find(path)?.groupValues?.get(1)
                ?.let { "https://vimeo.com/$it" }
            else -> null
        }
    }

    /**
     * `<picture>` → its child `<img>`; an image without any usable source takes
     * the `srcset` of the first non-SVG `<source>` that has one.
     */
    private fun flattenPicture(picture: Element) {
        val img = picture.selectFirst("img") ?: run { picture.remove(); return }
        if (Images.usableSrc(img) == null) {
            if (img.attr("srcset").isBlank() && img.attr("data-srcset").isBlank()) {
                val source = picture.select("source").firstOrNull { source ->
                    (source.attr("srcset").isNotBlank() || source.attr("data-srcset").isNotBlank()) &&
                        !source.attr("type").contains("svg")
                }
                if (source != null) {
                    img.attr("srcset", source.attr("srcset").ifBlank { source.attr("data-srcset") })
                }
            }
        }
        picture.select("source").remove()
        picture.unwrap()
    }

    private fun fixImage(img: Element, baseUrl: String) {
        val src = Images.bestSource(img)?.let { Urls.resolve(baseUrl, it) }
        if (src == null || !Urls.isHttp(src) || Images.isTracker(img, src)) {
            img.remove()
            return
        }
        img.attr("src", src)
    }

    private fun fixLink(a: Element, baseUrl: String) {
        val href = a.attr("href").trim()
        if (href.isEmpty()) {
            a.removeAttr("href")
            return
        }
        if (href.startsWith("#")) return // in-page fragment anchor — keep verbatim
        val resolved = Urls.resolve(baseUrl, href)
        when {
            Urls.isHttp(resolved) -> a.attr("href", resolved)
            resolved.startsWith("mailto:", ignoreCase = true) -> a.attr("href", resolved)
            else -> a.removeAttr("href") // javascript:, data:, resolution failure, etc.
        }
    }

    private fun fixInternalLinks(body: Element, baseUrl: String) {
        val idsToKeep = body.select("[id]").map { it.id() }.toSet()
        val linkedFragments = linkedSetOf<String>()
        for (link in body.select("a[href^=#]")) {
            val fragment = link.attr("href").substring(1)
            if (fragment.isNotEmpty() && fragment in idsToKeep) {
                linkedFragments += fragment
            } else {
                // A fragment without a surviving target is resolved like any other link.
                val resolved = Urls.resolve(baseUrl, link.attr("href"))
                if (Urls.isHttp(resolved)) link.attr("href", resolved) else link.removeAttr("href")
            }
        }
        for (target in body.select("[id]")) {
            if (target.id() !in linkedFragments) target.removeAttr("id")
        }
        for (anchor in body.select("a").toList()) {
            if (!anchor.hasAttr("href") && !anchor.hasAttr("id")) anchor.unwrap()
        }
    }

    /**
     * Drop attributes that aren't on the per-tag allow-list, and numeric
     * attributes whose value fails the check.
     */
    private fun keepAllowedAttributes(el: Element) {
        val keep: Set<String> = ATTRIBUTES[el.normalName()] ?: emptySet()
        for (a in el.attributes().asList()) {
            val name = a.key.lowercase()
            when {
                name !in keep && name != "id" -> el.removeAttr(a.key)
                name == "width" || name == "height" || name == "colspan" || name == "rowspan" || name == "start" -> {
                    if (!Regex("\\d+").matches(a.value.trim())) el.removeAttr(a.key)
                }
            }
        }
    }

    /** Collapse a generic container into the content level it represents. */
    private fun promoteBlocks(el: Element) {
        val parent = el.parent()?.normalName().orEmpty()
        // Loose phrasing is wrapped first unless the parent takes inline content
        // and the container holds no block child.
        if (parent !in INLINE_OK_PARENTS || hasBlockChild(el)) wrapLoosePhrasing(el)
        el.unwrap()
    }

    private fun hasBlockChild(el: Element): Boolean =
        el.children().any { it.normalName() in BLOCKS }

    /**
     * Inside [parent], runs of raw text / phrasing nodes that sit among block
     * siblings (or before them) get wrapped in one new block element. Runs
     * without visible text or images are left alone.
     */
    private fun wrapLoosePhrasing(parent: Element) {
        if (parent.normalName() in setOf("p", "pre") || parent.normalName() in PHRASING) return
        val children = parent.childNodes().toList()
        val run = mutableListOf<Node>()
        fun flush() {
            if (run.isEmpty()) return
            val meaningful = run.any { node ->
                when (node) {
                    is TextNode -> !node.isBlank()
                    is Element -> node.text().isNotBlank() || node.selectFirst("img") != null || node.normalName() == "img"
                    else -> false
                }
            }
            if (meaningful) {
                val p = Element("p")
                run[0].before(p)
                run.forEach { p.appendChild(it) }
            }
            run.clear()
        }
        for (child in children) {
            val phrasingAndData = child is TextNode || (child is Element && child.normalName() in PHRASING) || child is DataNode
            if (phrasingAndData) run.add(child) else flush()
        }
        flush()
    }

    private fun removeEmpty(body: Element) {
        // Inner-first so a node emptied by a child removal is evaluated after.
        for (el in body.allElements.drop(1).reversed()) {
            if (el.parent() == null) continue
            val tag = el.normalName()
            if (tag in KEEP_EMPTY) continue
            val hasContent = el.text().isNotBlank() || el.selectFirst("img, hr") != null
            if (!hasContent && (tag != "pre" && tag != "code" || el.wholeText().isBlank())) {
                // The removed element's anchor moves to its parent, unless that
                // parent is the body or already has one.
                val id = el.id()
                if (id.isNotEmpty()) {
                    el.parent()?.takeIf { it !== body }
                        ?.takeIf { it.id().isEmpty() }
                        ?.let { it.attr("id", el.id()) }
                }
                el.remove()
            }
        }
        // Strip matching element children from the start and end of each text block.
        for (block in body.select("p, li, h1, h2, h3, h4, h5, h6, figcaption, blockquote, td, th")) {
            while (true) {
                val first = block.childNodes().firstOrNull { it !is TextNode || !it.isBlank() }
                if (first is Element && first.normalName() == "br") first.remove() else break
            }
            while (true) {
                val last = block.childNodes().lastOrNull { it !is TextNode || !it.isBlank() }
                if (last is Element && last.normalName() == "br") last.remove() else break
            }
        }
        // The same elements are dropped where they sit directly in the body.
        for (br in body.children().filter { it.normalName() == "br" }) br.remove()
    }

    private fun normalizeWhitespace(body: Element) {
        val texts = mutableListOf<TextNode>()
        body.forEachNode { n -> if (n is TextNode) texts.add(n) }
        for (t in texts) {
            if (t.parent() == null || insidePre(t)) continue
            val collapsed = WHITESPACE.replace(t.wholeText, " ")
            if (collapsed.isBlank()) {
                val prev = t.previousSibling()
                val next = t.nextSibling()
                val atLeft = prev == null || (prev is Element && prev.normalName() in BLOCKS)
                val atRight = next == null || (next is Element && next.normalName() in BLOCKS)
                if (atLeft || atRight) {
                    t.remove()
                    continue
                }
                // A whitespace-only run between two inline elements is a meaningful
                // word gap (`<i>a</i> <i>b</i>`), EXCEPT inside a structure-only parent
                // (see STRUCTURE_ONLY), where it would only leak a stray space.
                val parentTag = (t.parent() as? Element)?.normalName()
                if (parentTag in STRUCTURE_ONLY) {
                    t.remove()
                    continue
                }
                t.text(collapsed)
            } else {
                t.text(collapsed)
            }
        }
        // Trim leading/trailing whitespace at inline-text container edges.
        for (block in body.select(TRIMMED_BLOCKS)) {
            trimEdge(block, leading = true)
            trimEdge(block, leading = false)
        }
    }

    private fun trimEdge(block: Element, leading: Boolean) {
        var target: Node? = if (leading) block.childNodes().firstOrNull() else block.childNodes().lastOrNull()
        while (true) {
            val n = target ?: return
            when {
                n is TextNode -> {
                    val trimmed = if (leading) n.wholeText.trimStart() else n.wholeText.trimEnd()
                    if (trimmed.isEmpty()) {
                        val next = if (leading) n.nextSibling() else n.previousSibling()
                        n.remove()
                        target = next
                    } else {
                        n.text(trimmed)
                        return
                    }
                }
                n is Element && n.normalName() in PHRASING && n.normalName() != "img" && n.normalName() != "br" -> {
                    // descend one step into the first/last inline child
                    target = if (leading) n.childNodes().firstOrNull() else n.childNodes().lastOrNull()
                }
                else -> return
            }
        }
    }

    private fun insidePre(node: Node): Boolean {
        var p = node.parent()
        while (p != null) {
            if (p is Element && p.normalName() == "pre") return true
            p = p.parent()
        }
        return false
    }

    private val SENTENCE_END = Regex("(?<=[.!?…])\\s+")
    private val WHITESPACE = Regex("\\s+")
    private const val ELLIPSIS = "…"
    private const val REMOVE_WITH_CONTENT =
        "script, style, noscript, template, form, input, button, select, textarea, option, optgroup, label[for], svg, math, canvas, object, embed, applet, param, source, track, map, area, link, meta, title, head, dialog, colgroup, col, frame, frameset, portal"

    private const val TRIMMED_BLOCKS = "p, li, h1, h2, h3, h4, h5, h6, figcaption, td, th, caption, blockquote"

    internal val ALLOWED = setOf(
        "p", "h1", "h2", "h3", "h4", "h5", "h6",
        "a", "strong", "em", "code", "br", "hr", "img", "pre", "blockquote", "sub", "sup", "small", "del", "ins",
        "ul", "ol", "li", "table", "caption", "thead", "tbody", "tfoot", "tr", "td", "th", "figure", "figcaption",
    )

    private val RENAME: Map<String, String> = mapOf(
        "tt" to "code", "kbd" to "code", "samp" to "code", "var" to "em",
        "cite" to "em", "dfn" to "em", "b" to "strong", "i" to "em",
        "dd" to "blockquote", "summary" to "p", "listing" to "pre", "xmp" to "pre", "plaintext" to "pre",
    )

    // Generic containers that are dissolved into their parent.
    private val BLOCK_CONTAINERS = setOf(
        "div", "section", "article", "main", "header", "footer", "aside", "center", "address", "details",
        "hgroup", "dl", "body", "fieldset", "nav", "menu", "dir", "search",
    )
    internal val PHRASING = setOf(
        "a", "b", "i", "strong", "em", "u", "sub", "sup", "small", "code", "img", "span", "font", "br", "abbr",
        "cite", "q", "time", "mark", "del", "ins", "s", "strike", "kbd", "var", "samp", "tt", "label",
        "big", "dfn", "bdi", "bdo", "wbr", "data", "ruby", "rt", "rp", "acronym", "nobr",
    )
    private val BLOCKS = setOf(
        "p", "h1", "h2", "h3", "h4", "h5", "h6", "blockquote", "pre", "ul", "ol", "li", "figure", "figcaption", "hr",
        "table", "caption", "thead", "tbody", "tfoot", "tr", "td", "th", "div", "section", "article", "main",
        "header", "footer", "aside", "dl", "dt", "dd", "nav", "address", "details", "summary", "center", "hgroup",
    )

    // Parents under which a dissolved container may leave its inline content as is.
    private val INLINE_OK_PARENTS = setOf(
        "p", "li", "td", "th", "caption", "figcaption", "dd", "dt", "summary",
    ) + PHRASING

    // Parents that take an inserted link line inline, without a wrapping block.
    private val INLINE_CONTEXT = setOf(
        "p", "h1", "h2", "h3", "h4", "h5", "h6", "li", "td", "th", "caption", "figcaption",
    ) + PHRASING

    // Tags that structure whitespace rather than render it; a whitespace-only text
    // run between their children is dropped, never kept as an inter-element gap.
    private val STRUCTURE_ONLY = setOf("ul", "ol", "table", "thead", "tbody", "tfoot", "tr", "figure", "blockquote", "body")

    private val KEEP_EMPTY = setOf("br", "hr", "img", "table", "thead", "tbody", "tfoot", "tr", "td", "th")

    // Per-tag attribute allow-list.
    private val ATTRIBUTES: Map<String, Set<String>> = mapOf(
        "a" to setOf("href"),
        "img" to setOf("src", "alt", "width", "height"),
        "td" to setOf("colspan", "rowspan"),
        "th" to setOf("colspan", "rowspan"),
        "ol" to setOf("start"),
    )

    // Inline style that hides content (only matched against the attribute value).
    private val HIDDEN_STYLE = Regex("""display\s*:\s*none|visibility\s*:\s*hidden""", RegexOption.IGNORE_CASE)
}
