/*
 * Shows one feed's status and settings as a header over a scrolling column of rows. build reads
 * the feed anew from the store and refills every row; each row opens a sheet, and the sheet's
 * choice goes through save. save writes ContentValues with store.setFeed and calls build again, so
 * the screen always shows what was stored. onShow also rebuilds, so returning from sign-in or
 * another screen shows current data.
 */
package com.dorlarex.feeds.ui

import android.content.ContentValues
import android.view.View
import android.widget.EditText
import android.widget.ScrollView
import com.dorlarex.feeds.MainActivity
import com.dorlarex.feeds.Settings
import com.dorlarex.feeds.data.Feed
import com.dorlarex.ui.HeaderView
import com.dorlarex.ui.Rows
import com.dorlarex.ui.Sheet
import com.dorlarex.ui.Ui

/** One feed's own settings and status, opened from its list. */
class FeedScreen(host: MainActivity, private val feedId: Long) : Screen(host) {

    /**
     * header and body are built once here and refilled by build; view only arranges them.
     */
    private val header = HeaderView(host)
    private val body = Ui.vertical(host)

    override val view: View = Ui.vertical(host).apply {
        header.setNavigation { host.back() }
        addView(header)
        addView(Ui.hairline(host))
        addView(ScrollView(host).apply {
            isVerticalScrollBarEnabled = false
            addView(body)
        }, Ui.fill())
    }

    override fun onShow() = build()

    /**
     * The caller's lambda fills a fresh ContentValues, so only the columns it puts are changed.
     */
    private fun save(values: ContentValues.() -> Unit) {
        host.store.setFeed(feedId, ContentValues().apply(values))
        build()
    }

    /** Rebuilt after every change, from the stored feed. */
    private fun build() {
        // The feed may be gone, unsubscribed or removed by a sync; the screen then closes.
        val f = host.store.feed(feedId) ?: run { host.pop(); return }
        // The header uses the same title the store resolves, so clearing a custom title shows the
        // feed's own at once.
        header.setTitle(f.title)
        body.removeAllViews()

        body.addView(Rows.row(host, "Status", status(f)))
        body.addView(Rows.row(host, "Name", f.title) { nameSheet(f) })
        // A folder id that matches no folder shows as "None".
        val folder = host.store.folders().firstOrNull { it.id == f.folderId }?.name
        body.addView(Rows.row(host, "Folder", folder ?: "None") { folderSheet(f) })
        // A display value outside MODES shows as "Automatic".
        body.addView(Rows.row(host, "Article text", MODES.firstOrNull { it.second == f.display }?.first ?: "Automatic") {
            modeSheet(f)
        })
        body.addView(Rows.row(host, "Muted words", f.muted.ifEmpty { "None" }) { mutedSheet(f) })
        body.addView(Rows.row(host, "Sign in to its site", "For articles behind a sign-in") {
            // The feed's site address is used when known, otherwise the feed's own address.
            host.push(SignInScreen(host, f.siteUrl.ifEmpty { f.url }))
        })
        body.addView(Rows.row(host, "Unsubscribe", "Its articles go with it") {
            host.store.unsubscribe(feedId)
            // Back past the feed's own list too, which shows nothing now.
            host.pop(); host.pop()
        })
    }

    private fun status(f: Feed): String {
        val last = if (f.lastOk > 0) "Last updated ${Format.long(f.lastOk)}" else "Not updated yet"
        // With no error the feed address follows. Otherwise the address is left out, as in "Not
        // updated yet. Failing (3×): timeout".
        if (f.error.isEmpty()) return "$last. ${f.url}"
        return "$last. Failing (${f.fails}×): ${f.error}"
    }

    /** A sheet with one field and Save. */
    private fun fieldSheet(title: String, hint: String, value: String, done: (String) -> Unit) {
        // The keyboard's Done does nothing here; only the footer's Save hands the text on.
        val input: EditText = Fields.field(host, hint) {}
        input.setText(value)
        val s = Sheet(host, title) { host.sheets.close() }
        s.body.addView(Ui.vertical(host).apply {
            setPadding(Ui.dp(host, 20f), 0, Ui.dp(host, 20f), Ui.dp(host, 12f))
            addView(input, Ui.matchWrap())
        })
        // The sheet closes before done runs, so done may open another sheet or rebuild the screen.
        // Surrounding spaces are trimmed.
        s.footer("Save") { host.sheets.close(); done(input.text.toString().trim()) }
        host.sheets.open(s)
        // Focus is requested after the sheet is opened.
        input.requestFocus()
    }

    private fun nameSheet(f: Feed) =
        // An empty name gives the feed its own title back.
        fieldSheet("Name", "The feed's own title", f.title) { name ->
            save { put("custom_title", name) }
        }

    private fun folderSheet(f: Feed) {
        val s = Sheet(host, "Move “${f.title}” to") { host.sheets.close() }
        // putNull clears the column, taking the feed out of any folder.
        s.row("No folder") { host.sheets.close(); save { putNull("folder_id") } }
        host.store.folders().forEach { folder ->
            s.row(folder.name) { host.sheets.close(); save { put("folder_id", folder.id) } }
        }
        s.row("New folder…") {
            host.sheets.close()
            // An empty name does nothing; otherwise the feed moves to the id store.folderId gives
            // for that name.
            fieldSheet("New folder", "Folder name", "") { name ->
                if (name.isNotEmpty()) save { put("folder_id", host.store.folderId(name)) }
            }
        }
        host.sheets.open(s)
    }

    private fun modeSheet(f: Feed) {
        val s = Sheet(host, "Article text") { host.sheets.close() }
        MODES.forEach { (label, mode) ->
            s.row((if (f.display == mode) "✓  " else "") + label) {
                host.sheets.close(); save { put("display", mode) }
            }
        }
        host.sheets.open(s)
    }

    private fun mutedSheet(f: Feed) =
        fieldSheet("Muted words", "Words, separated by commas", f.muted) { words ->
            save { put("muted", words) }
            // The feed's words join the global ones on its unread articles.
            host.store.applyMuted(Settings.muted(host))
        }

    /**
     * The second of each pair is the stored display value and the first is its label.
     */
    private companion object {
        /** The text modes the reader knows, as ArticleScreen names them. */
        val MODES = listOf("Automatic" to "auto", "Feed text" to "feed", "Webpage text" to "web", "Both" to "both")
    }
}
