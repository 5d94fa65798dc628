/*
 * Lets the user type an address, looks for feeds behind it on a background thread, and lists only
 * addresses that actually parse as feeds. find normalises the input and hands discover to the
 * shared executor, then shows the results back on the interface thread. discover tries, in order,
 * a direct mapping, the response itself, feeds named in the page, and guessed addresses; each
 * candidate goes through asFeed, which fetches and parses it. Tapping a result opens a folder
 * sheet, and adding stores the feed and starts a refresh.
 */
package com.dorlarex.feeds.ui

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.dorlarex.feeds.MainActivity
import com.dorlarex.feeds.core.FoundFeed
import com.dorlarex.feeds.core.discover.Discovery
import com.dorlarex.feeds.core.feed.FeedParser
import com.dorlarex.feeds.sync.Net
import com.dorlarex.feeds.sync.RefreshState
import com.dorlarex.ui.HeaderView
import com.dorlarex.ui.PagedListView
import com.dorlarex.ui.Rows
import com.dorlarex.ui.Sheet
import com.dorlarex.ui.Ui
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Adding a feed: a site, a channel or a link, found from whatever you type. The
 * work happens off the interface thread, and only what answers is shown — we
 * never list a guessed address as if it were a feed.
 */
class AddScreen(
    host: MainActivity,
    private val start: String = "",
) : Screen(host) {

    /**
     * The lambda handed to the field calls find, the same search the Find button runs.
     */
    private val field: EditText = Fields.field(host, "Site or feed address", multi = true) { find() }
    private val status: TextView = Ui.text(host, "", 15f).apply {
        setPadding(Ui.dp(host, 20f), Ui.dp(host, 10f), Ui.dp(host, 20f), Ui.dp(host, 4f))
    }
    /**
     * A row shows the feed's title, or its address when the title is empty.
     */
    private val results = PagedListView<FoundFeed>(host, rowHeightDp = 72f) { f, _ ->
        Rows.row(host, f.title.ifEmpty { f.url }, f.url) { chooseFolder(f) }
    }.also {
        it.compactBar()
        it.hideSinglePage = true
    }
    override val view = Ui.vertical(host).apply {
        addView(HeaderView(host).apply {
            setTitle("Add")
            setNavigation { host.back() }
            addText("Find", primary = true) { find() }
        })
        addView(Ui.vertical(host).apply {
            setPadding(Ui.dp(host, 20f), Ui.dp(host, 12f), Ui.dp(host, 20f), 0)
            addView(field, Ui.matchWrap())
        })
        addView(status)
        addView(results, Ui.fill())
        addView(Ui.hairline(host))
        addView(Rows.row(host, "Import an OPML file", "Subscriptions from another reader, with their folders") { host.importOpml() })
        addView(Rows.row(host, "Export as OPML", "All your feeds and folders, for another reader") { host.exportOpml() })
    }

    /**
     * Without this flag every later show would repeat the start search and overwrite whatever the
     * user has typed since.
     */
    private var started = false
    override fun onShow() {
        if (start.isNotEmpty() && !started) {
            // A starting address is looked up once, on the first show.
            started = true
            field.setText(start)
            find()
        } else if (field.text.isEmpty()) {
            field.requestFocus()
        }
    }

    /**
     * Set and cleared only on the interface thread, so a second Find while a lookup runs is
     * ignored.
     */
    private var busy = false

    private fun find() {
        if (busy) return
        var raw = field.text.toString().trim()
        if (raw.isEmpty()) return
        if (!raw.contains("://")) raw = "https://$raw"
        host.getSystemService(InputMethodManager::class.java)
            ?.hideSoftInputFromWindow(field.windowToken, 0)
        busy = true
        status.text = "Looking for feeds…"
        // Old results are cleared at once so they are not mistaken for answers to the new search.
        results.setItems(emptyList())
        BG.execute {
            // Any failure becomes an empty list, so the interface callback still runs and busy is
            // cleared; otherwise find would stay blocked.
            val found = try {
                discover(raw)
            } catch (e: Exception) {
                emptyList()
            }
            // Views may only be changed on the interface thread.
            host.runOnUiThread {
                busy = false
                status.text = when {
                    found.isEmpty() -> "No feed found at that address."
                    found.size == 1 -> "One feed found."
                    else -> "${found.size} feeds found."
                }
                results.setItems(found)
            }
        }
    }

    /**
     * Find the feeds at an address by looking, not by assuming.
     */
    private fun discover(url: String): List<FoundFeed> {
        // Some addresses name their feed directly; try that first.
        com.dorlarex.feeds.core.discover.Discovery.special(url)?.let { feed ->
            asFeed(feed)?.let { return listOf(it) }
        }
        // If the address cannot be fetched at all, nothing is offered.
        val response = try {
            Net.get(url, "", "")
        } catch (e: Exception) {
            return emptyList()
        }
        try {
            // When the address is itself a feed, it is recorded under response.url, not under the
            // typed text.
            val f = FeedParser.parse(response.bytes, response.url, response.contentType)
            return listOf(FoundFeed(response.url, f.title, f.format))
        } catch (e: Exception) {
            // Not a feed: a site. A site usually names its feeds in its own page.
            val body = String(response.bytes)
            com.dorlarex.feeds.core.discover.Discovery.youtubeFromHtml(body)
                ?.let { asFeed(it) }?.let { return listOf(it) }

            // Each linked address is fetched and parsed; when the feed has no title, the page's
            // label for the link is used. distinctBy keeps the first of any entries sharing an
            // address.
            val fromPage = Discovery.fromHtml(body, response.url)
                .mapNotNull { d -> asFeed(d.url)?.let { it.copy(title = it.title.ifEmpty { d.title }) } }
                .distinctBy { it.url }
            if (fromPage.isNotEmpty()) return fromPage
            // Last, try addresses guessed from the site's own.
            Discovery.guesses(response.url)
                .firstNotNullOfOrNull { asFeed(it) }
                ?.let { return listOf(it) }
        }
        return emptyList()
    }

    /** Fetch an address and keep it only if it is a feed, titled for what it is. */
    private fun asFeed(link: String): FoundFeed? = try {
        val r = Net.get(link, "", "")
        val f = FeedParser.parse(r.bytes, r.url, r.contentType)
        FoundFeed(r.url, f.title, f.format)
    } catch (e: Exception) { null }

    /** Ask for a folder, then add the feed to it. */
    private fun chooseFolder(f: FoundFeed) {
        val sheet = Sheet(host, "Add “${f.title.ifEmpty { f.url }}” to") { host.sheets.close() }
        sheet.row("No folder") { addToFolder(f, null) }
        host.store.folders().forEach { folder ->
            sheet.row(folder.name) { addToFolder(f, folder.id) }
        }
        // This sheet is closed before the name sheet opens.
        sheet.row("New folder…") {
            host.sheets.close()
            newFolder { folder -> addToFolder(f, folder) }
        }
        host.sheets.open(sheet)
    }

    private fun addToFolder(f: FoundFeed, folder: Long?) {
        host.sheets.close()
        // A null folder adds the feed outside any folder.
        host.store.addFeed(f.url, f.title, folderId = folder, now = System.currentTimeMillis())
        RefreshState.now(host, all = false)
        status.text = "Added. Its articles arrive with the next update, which has started."
    }

    /**
     * A blank name does nothing and leaves the sheet open; otherwise then gets the id that
     * folderId returns for the name.
     */
    private fun newFolder(then: (Long) -> Unit) {
        val name = Fields.field(host, "Folder name") {}
        val sheet = Sheet(host, "New folder") { host.sheets.close() }
        sheet.body.addView(Ui.vertical(host).apply {
            setPadding(Ui.dp(host, 20f), 0, Ui.dp(host, 20f), Ui.dp(host, 12f))
            addView(name, Ui.matchWrap())
        })
        sheet.footer("Create") {
            val n = name.text.toString().trim()
            if (n.isNotEmpty()) {
                host.sheets.close()
                then(host.store.folderId(n))
            }
        }
        host.sheets.open(sheet)
        name.requestFocus()
    }

    companion object {
        /**
         * Held in the companion, so every AddScreen shares one thread and lookups run one after
         * another.
         */
        private val BG: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
