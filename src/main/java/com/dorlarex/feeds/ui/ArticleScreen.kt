/*
 * Shows one article from a list of ids as paged text: an HTML string (byline, title, reading time,
 * body picked by the text mode) is laid out by ArticlePages against the PageView's measured size
 * and the typography settings, and the current page is drawn with a page-count footer. Turning
 * past either end replaces this screen with the neighbouring article's screen. A background job
 * fetches the webpage text and uncached pictures, stores them, and then lays the pages out again
 * in place on the UI thread. Sheets opened from the header change the star, the text mode, the
 * type settings and sharing.
 */
package com.dorlarex.feeds.ui

import android.content.ContentValues
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.dorlarex.feeds.Actions
import com.dorlarex.feeds.ArticlePages
import com.dorlarex.feeds.Keys
import com.dorlarex.feeds.MainActivity
import com.dorlarex.feeds.PageView
import com.dorlarex.feeds.Settings
import com.dorlarex.feeds.core.extract.Extract
import com.dorlarex.feeds.core.html.Sanitize
import com.dorlarex.feeds.data.Article
import com.dorlarex.feeds.sync.Net
import com.dorlarex.feeds.sync.ReadLater
import com.dorlarex.feeds.sync.Refresher
import com.dorlarex.ui.DaemonRegion
import com.dorlarex.ui.HeaderView
import com.dorlarex.ui.Palette
import com.dorlarex.ui.Sheet
import com.dorlarex.ui.Ui
import java.io.IOException
import java.net.URI
import java.util.concurrent.Executors

/**
 * A single article, paginated: the feed's text, the webpage's, or both, by the chosen mode.
 */
class ArticleScreen(
    host: MainActivity, private val ids: List<Long>, private val index: Int,
    private val startAtEnd: Boolean = false, private val onIndex: ((Int) -> Unit)? = null,
) : Screen(host) {

    /**
     * Set in init to the vertical root holding the header, the pages and the footer.
     */
    override val view: View
    private val header = HeaderView(host)
    private val pageView = PageView(host)
    private val footer: TextView = Ui.text(host, "", 15f).apply {
        gravity = Gravity.CENTER; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
    }

    /**
     * Loaded once at construction and reloaded after each store write; null means the id no longer
     * resolves, and onShow then pops the screen.
     */
    private var article: Article? = host.store.article(ids[index])
    /**
     * Owned by this screen: closed when layout replaces it and in onDestroy.
     */
    private var pages: ArticlePages? = null
    /**
     * Zero-based index of the page being shown.
     */
    private var page = 0
    /**
     * Counts in-article page turns, so that the page region is waved every N turns.
     */
    private var turns = 0
    /**
     * Size from the PageView's callback; layout does nothing while either value is zero.
     */
    private var width = 0; private var height = 0
    /**
     * Cleared by onDestroy; the background job reads it to stop fetching pictures and to skip its
     * UI update.
     */
    private var alive = true
    /** null means follow the feed; otherwise the mode this article is viewed in, just for now. */
    private var mode: String? = null
    /**
     * Status line appended to the HTML while the webpage text loads; empty means no line.
     */
    private var fetching = ""
    /**
     * Makes the read marking happen on the first onShow only, so a later toggle to unread is not
     * undone when the screen is shown again.
     */
    private var marked = false

    /**
     * Attached in onShow and waved every few page turns.
     */
    private val region = DaemonRegion(host)

    init {
        val root = Ui.vertical(host)
        header.setNavigation { host.back() }
        root.addView(header)
        root.addView(Ui.hairline(host))
        root.addView(pageView, Ui.fill())
        root.addView(Ui.horizontal(host).also {
            it.setPadding(Ui.dp(host, 20f), 0, Ui.dp(host, 20f), 0)
            it.addView(footer, Ui.weighted())
            it.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dpText(host, 40f))
        })
        view = root
        pageView.dark = Palette.isNight(host)
        pageView.turn = { d -> turn(d) }
        pageView.hit = { x, y -> hit(x, y) }
        // The first size change has no pages yet, so it starts from the top (or the end); later
        // changes keep the same proportional place.
        pageView.sizeChanged = { w, h -> width = w; height = h; layout(keepPlace = pages != null) }
        // Plain text of the current page, empty before the first layout.
        pageView.describe = { pages?.text(page).orEmpty() }
    }

    override fun onShow() {
        val a = article ?: run { host.pop(); return }
        if (!marked) {
            marked = true
            // Reloaded so that the read toggle starts from the stored state.
            if (!a.read) { host.store.setRead(listOf(a.id), true, System.currentTimeMillis()); article = host.store.article(a.id) }
        }
        // Attached on each show, as the screen may be shown more than once.
        region.attach()
        onIndex?.invoke(index)
        actions()
        // Before the first size callback there is nothing to lay out; otherwise the pages are
        // rebuilt with the current type settings.
        if (width > 0) layout(keepPlace = true)
        fetchMissing()
    }

    /**
     * alive is cleared first, so a running fetch stops instead of laying out a closed screen.
     */
    override fun onDestroy() { alive = false; pages?.close() }

    /**
     * Resolves the temporary mode or the feed's display to "feed", "web" or "both". "web" and
     * "both" fall back to "feed" without usable web text; "auto" gives "web" only for a
     * summary-only feed with usable web text; any other value gives "feed". Example: mode null,
     * feedDisplay "both", webHtml null gives "feed".
     */
    private fun effectiveMode(a: Article): String =
        when (val m = mode ?: a.feedDisplay) {
            "web" -> if (a.webHtml != null && a.webUsable) m else "feed"
            "auto" -> if (a.webHtml != null && a.webUsable && host.store.feed(a.feedId)?.summaryOnly == true)
                "web" else "feed"
            "both" -> if (a.webHtml != null && a.webUsable) m else "feed"
            else -> "feed"
        }

    /**
     * True only when there is a link, no web text is stored yet, and the mode asks for it. Once
     * webHtml is non-null it is not fetched again.
     */
    private fun wantsWeb(a: Article): Boolean {
        if (a.url.isEmpty() || a.webHtml != null) return false
        val m = mode ?: a.feedDisplay
        return m == "web" || m == "both" || (m == "auto" && host.store.feed(a.feedId)?.summaryOnly == true)
    }

    /**
     * Builds the HTML handed to ArticlePages: a byline, the title, the date and reading time, an
     * optional linked-host line, the body and the fetch status. Every value from the article
     * except the body is escaped.
     */
    private fun html(a: Article): String {
        val sb = StringBuilder()
        val byline = listOf(a.feedTitle, a.author).filter { it.isNotBlank() }.joinToString("  ·  ")
        sb.append("<p><small>").append(esc(byline)).append("</small></p>")
        sb.append("<h1>").append(esc(a.title.ifEmpty { "Untitled" })).append("</h1>")

        val m = effectiveMode(a)
        val feedText = Sanitize.feedHtml(a.content, a.url)
        var body = when (m) {
            "web" -> a.webHtml!!
            "both" -> feedText + "<hr/>" + a.webHtml
            else -> feedText
        }
        // Drop a leading heading that repeats the title.
        body = dropRepeatedTitle(body, a.title)

        // Reading time assumes 240 words a minute, rounded to nearest with at least 1: 600 words
        // give (600+120)/240 = 3; 100 words give 0, shown as 1.
        val words = Sanitize.plainText(body).split(Regex("\\s+")).size
        sb.append("<p><small>")
            .append(esc(listOf(Format.long(a.published), "${maxOf(1, (words + 120) / 240)} min read").filter { it.isNotEmpty() }.joinToString("  ·  ")))
            .append("</small></p>")

        // An item that links out to another page names that page's host.
        if (a.externalUrl.isNotEmpty())
            // The address is escaped, so a quote cannot end the href attribute.
            sb.append("<p><a href=\"").append(esc(a.externalUrl)).append("\">Linked: ")
                .append(esc(hostOf(a.externalUrl))).append("</a></p>")

        sb.append(body)

        // Shows the status line at the end of the text while the webpage is being fetched.
        if (fetching.isNotEmpty()) sb.append("<p><small>").append(esc(fetching)).append("</small></p>")
        return sb.toString()
    }

    /**
     * Swaps in freshly laid-out pages and picks the page. keepPlace maps the old page to the same
     * share of the new count: page 3 of 10 relaid into 15 pages gives 3*15/10 = 4. The product is
     * taken in Long so a large count cannot overflow.
     */
    private fun layout(keepPlace: Boolean) {
        val a = article ?: return
        if (width <= 0 || height <= 0) return
        val old = pages
        val oldCount = old?.count ?: 0
        val oldPage = page
        val fresh = ArticlePages(html(a), a.title) { url -> host.pictures.cached(url) }
        // Pixels per typographic point (1/72 inch): at 440 dpi this is about 6.11.
        fresh.pixelsPerPoint = host.resources.displayMetrics.densityDpi / 72f
        fresh.layout(width, height, Settings.typography(host))
        pages = fresh
        // The old pages are closed only after the new ones are assigned, so pages never refers to
        // a closed object.
        old?.close()
        page = when {
            // startAtEnd applies only to the first layout, when arriving backwards from the next
            // article; later relayouts keep the place instead.
            startAtEnd && oldCount == 0 -> fresh.count - 1
            !keepPlace || oldCount <= 0 -> 0
            else -> (oldPage.toLong() * fresh.count / oldCount).toInt().coerceIn(0, fresh.count - 1)
        }
        show()
    }

    /**
     * Draws the current page and its pictures, and writes the footer such as "3 of 12". The
     * next-article hint is added only on the last page when another article follows.
     */
    private fun show() {
        val p = pages ?: return
        pageView.page = p.render(page)
        pageView.pictures = p.pictures(page)
        val last = page == p.count - 1
        footer.text = "${page + 1} of ${p.count}" +
            if (last && index < ids.size - 1) "     Next article ›" else ""
        footer.contentDescription = "Page ${page + 1} of ${p.count}"
    }

    /**
     * A turn past the last page opens the next article, or goes back after the last article. A
     * turn before the first page opens the previous article at its end, and does nothing at the
     * first article.
     */
    private fun turn(d: Int) {
        val p = pages ?: return
        val target = page + d
        if (target >= p.count) {
            if (index < ids.size - 1) host.replace(ArticleScreen(host, ids, index + 1, onIndex = onIndex))
            else host.back()
            return
        }
        if (target < 0) {
            if (index > 0) host.replace(ArticleScreen(host, ids, index - 1, startAtEnd = true, onIndex = onIndex))
            return
        }
        page = target; show()
        val every = Settings.cleanEvery(host)
        // With every = 5 the region is waved after turns 5, 10, 15; 0 turns this off. It is posted
        // so that it runs after the new page has been set.
        if (every > 0 && ++turns % every == 0) pageView.post { region.wave(pageView, 2) }
    }

    /**
     * Finds the first link on this page whose box, widened by 8 dp on each side, holds the tap. An
     * internal link jumps to its page, clamped to the page range; an external one opens the link
     * sheet. Returns false when no link was hit.
     */
    private fun hit(x: Float, y: Float): Boolean {
        val p = pages ?: return false
        val slop = Ui.dpf(host, 8f)
        val link = p.links(page).firstOrNull {
            x in (it.box.left - slop)..(it.box.right + slop) && y in (it.box.top - slop)..(it.box.bottom + slop)
        } ?: return false
        val ext = link.external
        if (ext == null) { page = link.page.coerceIn(0, p.count - 1); show() } else linkSheet(ext)
        return true
    }

    /**
     * Options for a tapped external link: open it, share it, copy it. The address is written out first.
     */
    private fun linkSheet(url: String) {
        val s = Sheet(host, hostOf(url)) { host.sheets.close() }
        s.body.addView(Ui.text(host, url, 15f).apply {
            setPadding(Ui.dp(host, 20f), 0, Ui.dp(host, 20f), Ui.dp(host, 8f))
        })
        s.row("Open in browser") { host.sheets.close(); Share.browser(host, url) }
        s.row("Share") { host.sheets.close(); Share.link(host, url, url) }
        s.row("Copy link") { host.sheets.close(); Share.copy(host, url) }
        host.sheets.open(s)
    }

    /**
     * Rebuilds the header actions each time, so the star label follows the stored state; Share
     * appears only when the article has a link.
     */
    private fun actions() {
        val a = article ?: return
        header.setTitle(a.feedTitle)
        header.clearActions()
        header.addText(if (a.starred) "Starred" else "Star", a.starred) { star() }
        header.addText("Text") { modeSheet() }
        header.addText("Aa") { typeSheet() }
        if (a.url.isNotEmpty()) header.addText("Share") { shareSheet() }
    }

    /**
     * Share, open or copy the article's link, run a user action on it, or send it to a signed-in
     * read-later service.
     */
    private fun shareSheet() {
        // Lists the built-in share rows, then a row for each user action, then one for each
        // signed-in read-later service.
        val a = article ?: return
        val s = Sheet(host, "Share") { host.sheets.close() }
        s.row("Share…") { host.sheets.close(); Share.link(host, a.title, a.url) }
        s.row("Open in browser") { host.sheets.close(); Share.browser(host, a.url) }
        s.row("Copy link") { host.sheets.close(); Share.copy(host, a.url) }
        Actions.list(host).forEach { action ->
            s.row(action.name) { host.sheets.close(); Actions.run(host, action, a) }
        }
        ReadLater.signedIn(host).forEach { service ->
            s.row("Send to ${service.title}") {
                host.sheets.close()
                // Sending happens on its own thread, off the UI thread; the toast is posted back
                // to the UI thread.
                Thread {
                    val ok = service.send(host, a.url, a.title)
                    host.runOnUiThread {
                        host.toast(if (ok) "Sent to ${service.title}."
                        else "${service.title} did not take it. Check its sign-in in Settings.")
                    }
                }.start()
            }
        }
        host.sheets.open(s)
    }

    private fun star() {
        val a = article ?: return
        // Toggles the star in the store, then reloads the article so that a.starred and the header
        // label show the stored value.
        host.store.setStarred(a.id, !a.starred, System.currentTimeMillis())
        article = host.store.article(a.id); actions()
    }

    /**
     * Picking a row sets the temporary mode, relays the pages from the first page, and starts a
     * fetch when the new mode needs web text.
     */
    private fun modeSheet() {
        val a = article ?: return
        val s = Sheet(host, "Article text") { host.sheets.close() }
        val current = effectiveMode(a)
        fun pick(label: String, m: String, detail: String) =
            s.row((if (current == m) "✓  " else "") + label, detail) {
                host.sheets.close(); mode = m; layout(keepPlace = false); fetchMissing()
            }
        pick("Feed text", "feed", "What the feed sends")
        pick("Webpage text", "web", "The full article from its page")
        pick("Both", "both", "The feed's text, then the page's")
        // Saves the mode now in effect as the feed's display, so other articles of this feed open
        // in it.
        s.row("Use “${when (effectiveMode(a)) { "web" -> "Webpage text"; "both" -> "Both"; else -> "Feed text" }}” for ${a.feedTitle}") {
            host.sheets.close()
            host.store.setFeed(a.feedId, ContentValues().apply {
                // Saves the explicit pick when there is one; otherwise the resolved mode, so
                // "auto" is stored as "web" or "feed".
                put("display", mode ?: effectiveMode(a))
            })
            // Reloaded so that feedDisplay matches what was just saved.
            article = host.store.article(a.id)
        }
        host.sheets.open(s)
    }

    /**
     * Each change is saved at once and t is reread, so the steppers always step from the stored
     * value. The pages are relaid only once, when the sheet closes, and only if something changed.
     */
    private fun typeSheet() {
        val s = Sheet(host, "Type") { host.sheets.close() }
        var changed = false
        var t = Settings.typography(host)
        s.onClosed = { if (changed) layout(keepPlace = true) }
        fun apply(key: String, value: Any) { Settings.put(host, key, value); t = Settings.typography(host); changed = true }

        listOf("Literata" to "Literata", "Source Serif" to "Source Serif 4",
            "Merriweather" to "Merriweather", "Atkinson Hyperlegible" to "Atkinson Hyperlegible")
            .forEach { (label, key) ->
                s.row((if (t.font == key) "✓  " else "") + label) { apply("font", key); host.sheets.close() }
            }
        // Adds a row with a live label and two buttons; each press runs its step and then redraws
        // the label.
        fun stepper(title: String, form: () -> String, minus: String, plus: String, onMinus: () -> Unit, onPlus: () -> Unit) {
            val label = Ui.text(host, "$title  ${form()}", 17f)
            s.body.addView(Ui.horizontal(host).apply {
                gravity = Gravity.CENTER_VERTICAL; setPadding(Ui.dp(host, 20f), Ui.dp(host, 6f), Ui.dp(host, 20f), Ui.dp(host, 6f))
                addView(label, Ui.weighted())
                addView(Ui.button(host, minus, false, height = 48f, textSize = 15f, onClick = { onMinus(); label.text = "$title  ${form()}" }))
                addView(View(host), LinearLayout.LayoutParams(Ui.dp(host, 8f), 1))
                addView(Ui.button(host, plus, false, height = 48f, textSize = 15f, onClick = { onPlus(); label.text = "$title  ${form()}" }))
            })
        }
        // Size steps by 0.5 pt within 7–20: 19.8 + 0.5 = 20.3 is held at 20.
        stepper("Size", { "%.1f pt".format(t.fontSize) }, "Smaller", "Larger",
            { apply("font_size", (t.fontSize - 0.5f).coerceAtLeast(7f)) },
            { apply("font_size", (t.fontSize + 0.5f).coerceAtMost(20f)) })
        stepper("Line spacing", { "%.2f".format(t.lineHeight) }, "Tighter", "Looser",
            { apply("line_height", (t.lineHeight - 0.05f).coerceAtLeast(1.1f)) },
            { apply("line_height", (t.lineHeight + 0.05f).coerceAtMost(2.0f)) })
        stepper("Margins", { "%.0f pt".format(t.marginH) }, "Narrower", "Wider",
            { apply("margin_h", (t.marginH - 4f).coerceAtLeast(8f)) },
            { apply("margin_h", (t.marginH + 4f).coerceAtMost(60f)) })
        s.row((if (t.align == "justify") "✓  " else "") + "Justified") {
            // Stores the justify flag as the opposite of the current alignment.
            apply("justify", t.align != "justify")
            host.sheets.close()
        }
        host.sheets.open(s)
    }

    /**
     * Fetches the webpage's text when the mode wants it, and pictures not yet cached, on a
     * background thread; the page is laid out again in place when either arrives.
     */
    private fun fetchMissing() {
        val a = article ?: return

        // Pictures the text mentions that are not cached yet.
        val srcs = if (Settings.pictures(host)) {
            // Scans the generated HTML for double-quoted img sources and undoes the entity
            // escaping, keeping only http(s) addresses not yet cached.
            IMG.findAll(html(a)).map { src(it.groupValues[1]) }
                .filter { it.startsWith("http") && host.pictures.cached(it) == null }.toList()
        } else emptyList()

        val web = wantsWeb(a)
        // Nothing to fetch, so no status line and no background work.
        if (!web && srcs.isEmpty()) return
        fetching = if (web) "Getting the full article…" else ""
        // Relaid in place so that the "Getting the full article…" line shows at once.
        if (web) layout(keepPlace = true)

        // One thread shared by every article screen, so fetches run one at a time, in the order
        // they were queued.
        BG.execute {
            // The webpage's own text, when the mode asks for it.
            if (web) {
                try {
                    // The linked page is fetched in preference to the item's own link when there
                    // is one.
                    val loaded = Net.get(a.externalUrl.ifEmpty { a.url }, "", "")
                    val extracted = Extract.webpageText(Refresher.text(loaded), loaded.url)
                    host.store.putText(a.id, extracted.html, extracted.usable,
                        extracted.leadImageUrl, System.currentTimeMillis())
                } catch (_: IOException) {
                    // Network errors leave the text unfetched, to be tried again.
                } catch (_: Exception) {
                    // Stored empty, so this is attempted once and then left alone.
                    host.store.putText(a.id, "", false, "", System.currentTimeMillis())
                }
            }

            // The text may have just arrived; collect the pictures of the updated article, then fetch.
            val fresh = host.store.article(a.id)
            // The pictures are recomputed from the reloaded article, since new web text may add
            // some; cached ones are skipped in the loop below.
            val wanted = if (fresh != null && Settings.pictures(host))
                IMG.findAll(html(fresh)).map { src(it.groupValues[1]) }
                    .filter { it.startsWith("http") }.toList()
            else srcs

            var any = false
            for (s in wanted) {
                // Stops fetching further pictures once the screen is destroyed.
                if (!alive) break
                if (host.pictures.cached(s) == null && host.pictures.fetch(s, a.id)) any = true
            }
            host.runOnUiThread {
                if (!alive) return@runOnUiThread
                fetching = ""
                // Keeps the previous article if the reload returned null.
                article = fresh ?: article
                // Relays only when web text was attempted or a picture arrived.
                if (web || any) layout(keepPlace = true)
            }
        }
    }

    /**
     * The volume keys turn pages only when the setting allows it, and otherwise go to the system.
     * Page up and down always turn. Other keys go through the user's key map; the article keys
     * open the neighbour at its first page.
     */
    override fun onKey(keyCode: Int): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_DOWN -> if (Settings.volumeTurns(host)) run { turn(1); true } else false
            KeyEvent.KEYCODE_VOLUME_UP -> if (Settings.volumeTurns(host)) run { turn(-1); true } else false
            KeyEvent.KEYCODE_PAGE_UP -> { turn(-1); true }
            KeyEvent.KEYCODE_PAGE_DOWN -> { turn(1); true }
            else -> when (Keys.actionFor(host, keyCode)) {
                "next_page" -> { turn(1); true }
                "prev_page" -> { turn(-1); true }
                "next_article" -> { if (index < ids.size - 1) host.replace(ArticleScreen(host, ids, index + 1, onIndex = onIndex)); true }
                "prev_article" -> { if (index > 0) host.replace(ArticleScreen(host, ids, index - 1, onIndex = onIndex)); true }
                "browser" -> { article?.url?.takeIf { it.isNotEmpty() }?.let { Share.browser(host, it) }; true }
                "star" -> { star(); true }
                "read" -> { article?.let { host.store.setRead(listOf(it.id), !it.read, System.currentTimeMillis()); article = host.store.article(it.id) }; true }
                "share" -> { if (article?.url?.isNotEmpty() == true) shareSheet(); true }
                else -> false
            }
        }
    }

    companion object {
        /**
         * One thread for the whole process, shared across all instances.
         */
        private val BG = Executors.newSingleThreadExecutor()
        /**
         * Captures the value of a double-quoted src attribute inside an img tag, in any letter
         * case.
         */
        private val IMG = Regex("""<img[^>]+src="([^"]+)"""", RegexOption.IGNORE_CASE)
        fun src(s: String) = s.replace("&amp;", "&").replace("&quot;", "\"")
            .replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">")

        /**
         * & is replaced first, so the entities added after it are not escaped a second time.
         */
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;")
            .replace(">", "&gt;").replace("\"", "&quot;")

        /**
         * Removes the first h1–h3 heading when it starts within the first 600 characters and its
         * text, compared by letters and digits only, matches the title.
         */
        fun dropRepeatedTitle(html: String, title: String): String {
            // A blank title would match any heading, so nothing is removed.
            if (title.isBlank()) return html
            val first = Regex("<(h[1-3])[^>]*>(.*?)</\\1>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
                .find(html) ?: return html
            // Example: "<h2>Hello, World!</h2>" at the start with the title "hello world" gives
            // "helloworld" on both sides, and the heading is removed.
            if (first.range.first > 600) return html
            // Strips tags, turns entities into spaces, lowercases, then keeps only letters and
            // digits, so the spaces vanish too.
            fun norm(s: String) = s.replace(Regex("<[^>]+>"), "")
                .replace(Regex("&[a-z#0-9]+;"), " ").lowercase()
                .filter { it.isLetterOrDigit() }
            return if (norm(first.groupValues[2]) == norm(title)) html.removeRange(first.range) else html
        }

        fun hostOf(u: String) = try {
            URI(u).host?.removePrefix("www.") ?: u
        } catch (_: Exception) { u }
    }
}
