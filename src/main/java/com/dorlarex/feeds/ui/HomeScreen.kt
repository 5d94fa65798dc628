/*
 * Builds the start screen as a header of actions, a status line and a paged list of entries. build
 * assembles the entries anew each time: the edition if enabled, the fixed lists, and each folder
 * followed by its feeds, then the folderless feeds. Each entry's action pushes a ListScreen or
 * EditionScreen. While shown, the screen listens to RefreshState: during an update only the status
 * line changes, and when the update ends the whole list is rebuilt. The list is recreated only
 * when the compact layout setting flips.
 */
package com.dorlarex.feeds.ui

import android.view.View
import android.widget.FrameLayout
import com.dorlarex.feeds.MainActivity
import com.dorlarex.feeds.Settings
import com.dorlarex.feeds.data.Editions
import com.dorlarex.feeds.data.Feed
import com.dorlarex.feeds.data.Scope
import com.dorlarex.feeds.sync.RefreshState
import com.dorlarex.ui.HeaderView
import com.dorlarex.ui.PagedListView
import com.dorlarex.ui.Rows
import com.dorlarex.ui.Ui

/**
 * The start screen, always the bottom of the stack: the latest edition, the fixed lists, then
 * every folder with its feeds and the feeds in no folder, each with its unread count. From here
 * the update, search, adding and settings are reached.
 */
class HomeScreen(host: MainActivity) : Screen(host) {

    /** One line of the home list. */
    private class Entry(
        val title: String, val subtitle: String, val count: Int?, val inFolder: Boolean = false,
        val open: () -> Unit,
    )

    /**
     * The status line sits above the list and is rewritten by showStatus.
     */
    private val status = Ui.text(host, "", 15f).apply {
        setPadding(Ui.dp(host, 20f), Ui.dp(host, 8f), Ui.dp(host, 20f), Ui.dp(host, 8f))
    }
    private val body = FrameLayout(host)
    /**
     * compact and list must change together; build compares compact to the setting to decide when
     * to replace list.
     */
    private var compact = Settings.layout(host) == "compact"
    private var list = newList()

    override val view: View = Ui.vertical(host).apply {
        addView(HeaderView(host).apply {
            setTitle("Feeds")
            // "Updating…" shows at once, before the first progress callback arrives.
            addText("Update", primary = true) { RefreshState.now(host); status.text = "Updating…" }
            addText("Search") { host.push(SearchScreen(host)) }
            addText("Add") { host.push(AddScreen(host)) }
            addText("Settings") { host.push(SettingsScreen(host)) }
        })
        addView(Ui.hairline(host))
        addView(status)
        addView(Ui.hairline(host))
        addView(body, Ui.fill())
    }

    /** The one listener, kept so that it can be removed again: progress while an update runs,
     *  the whole list again when it ends. */
    private val refreshed: () -> Unit = { if (RefreshState.running) showStatus() else build() }

    override fun onShow() {
        // Paired with unlisten in onHide and onDestroy, so a hidden screen does not rebuild.
        RefreshState.listen(refreshed)
        build()
    }

    override fun onHide() = RefreshState.unlisten(refreshed)

    override fun onDestroy() = RefreshState.unlisten(refreshed)

    /**
     * Page keys are handed to the list, which returns whether it used them.
     */
    override fun onKey(keyCode: Int): Boolean = list.onPageKey(keyCode)

    // Compact rows are one line; expansive ones have a second.
    private fun newList() = PagedListView<Entry>(host, if (compact) 56f else 72f) { e, _ ->
        Rows.row(host, e.title, if (compact) "" else e.subtitle,
            trailing = e.count?.let { Ui.text(host, it.toString(), 17f, 700) }) { e.open() }.apply {
            // A folder's feeds stand in under it.
            if (e.inFolder) setPadding(paddingLeft + Ui.dp(host, 20f), paddingTop, paddingRight, paddingBottom)
        }
    }.apply { compactBar(); hideSinglePage = true }

    private fun showStatus() {
        val p = RefreshState.progress
        status.text = when {
            // With phase "feeds", 3 done and 12 total, the status reads "Updating feeds: 3 of 12".
            // A total of 0 shows only "Updating…".
            RefreshState.running && p != null && p.total > 0 -> "Updating ${p.phase}: ${p.done} of ${p.total}"
            RefreshState.running -> "Updating…"
            else -> host.store.meta("last_refresh")?.toLongOrNull()
                ?.let { "Updated ${Format.ago(it, System.currentTimeMillis())}" } ?: "Not updated yet"
        }
    }

    /** Built anew on every show, so counts, names and the layout setting are current. */
    private fun build() {
        // When the layout setting changed since the last build, the list is remade with the other
        // row height.
        if (compact != (Settings.layout(host) == "compact")) {
            compact = !compact
            list = newList()
        }
        // A new list has no parent yet, so it replaces the old one in body; this also attaches the
        // first list.
        if (list.parent == null) { body.removeAllViews(); body.addView(list) }
        showStatus()

        val store = host.store
        // All counts come from one query at the same moment, so the numbers agree with each other.
        val counts = store.counts(System.currentTimeMillis())
        fun open(title: String, scope: Scope) = host.push(ListScreen(host, title, scope))
        val items = ArrayList<Entry>()
        // The edition entry appears only when the setting is on and an edition exists; its unread
        // count is the trailing number.
        if (Settings.editionOn(host)) Editions(store).latest()?.let { e ->
            items += Entry("Edition", "${e.count} articles, ${e.unread} unread", e.unread) {
                host.push(EditionScreen(host, e))
            }
        }
        items += Entry("All", "Every feed", counts.unread) { open("All", Scope.All) }
        items += Entry("Today", "Since midnight", counts.today) { open("Today", Scope.Today) }
        items += Entry("Starred", "Kept for later", counts.starred) { open("Starred", Scope.Starred) }
        items += Entry("Saved", "Pages shared to Feeds", counts.saved) { open("Saved", Scope.Saved) }
        // A null count shows no trailing number.
        items += Entry("Recently read", "The last seven days", null) { open("Recently read", Scope.Recent) }

        val feeds = store.feeds()
        // A failing feed shows its error instead of its site's host; inFolder indents feeds that
        // have a folder.
        fun feed(f: Feed) = Entry(f.title,
            if (f.error.isNotEmpty()) "Not updating: ${f.error}" else ArticleScreen.hostOf(f.siteUrl.ifEmpty { f.url }),
            f.unread, inFolder = f.folderId != null) { open(f.title, Scope.InFeed(f.id)) }
        for (folder in store.folders()) {
            val inside = feeds.filter { it.folderId == folder.id }
            // Example: one feed reads "1 feed" and three read "3 feeds". A folder absent from
            // byFolder shows 0.
            items += Entry(folder.name, if (inside.size == 1) "1 feed" else "${inside.size} feeds",
                counts.byFolder[folder.id] ?: 0) { open(folder.name, Scope.InFolder(folder.id)) }
            inside.forEach { items += feed(it) }
        }
        // Feeds with no folder come after all folders.
        feeds.filter { it.folderId == null }.forEach { items += feed(it) }
        list.setItems(items, PagedListView.Place.KEEP)
    }
}
