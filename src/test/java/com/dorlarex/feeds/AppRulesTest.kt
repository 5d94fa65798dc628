/*
 * Pins down the smaller rules the jobs depend on, each through the same AppDriver flow used by the
 * job tests. The rules are: how widget taps are told apart, how a renamed folder is named
 * everywhere, how shared text is trimmed and saved only once, what Back and Escape close first,
 * and how a feed shows failures and restores its title. Each test gets its own AppDriver, which
 * close() releases after the test.
 */
package com.dorlarex.feeds

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.KeyEvent
import android.widget.TextView
import com.dorlarex.feeds.data.Scope
import com.dorlarex.feeds.ui.FeedScreen
import com.dorlarex.feeds.ui.HomeScreen
import com.dorlarex.feeds.ui.ListScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The rules the jobs rest on: widget taps, list titles, shared text, Back, feed status. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppRulesTest {
    private val app = AppDriver()

    @After fun close() = app.close()

    @Test fun widgetsOpenTheirOwnLists() {
        app.ready()
        // single() requires exactly one folder among the served feeds.
        val folder = app.store.folders().single().id
        // Two widgets each open their own list: the tap's intent is told apart by the widget id.
        val mgr = AppWidgetManager.getInstance(app.ctx)
        val widgets = shadowOf(mgr)
        val a = widgets.createWidget(UnreadWidget::class.java, R.layout.widget_unread)
        val b = widgets.createWidget(UnreadWidget::class.java, R.layout.widget_unread)
        // Unconfigured, a widget shows everything.
        assertEquals("All", widgets.getViewFor(a).text(R.id.widget_title))
        Widgets.setScope(app.ctx, a, "folder:$folder")
        Widgets.setScope(app.ctx, b, "starred")
        Widgets.updateAll(app.ctx)
        // Nothing is starred yet, so the starred widget counts 0.
        assertEquals("0", widgets.getViewFor(b).text(R.id.widget_count))
        // Each widget is clicked in turn, and the list named in the started intent's EXTRA_LIST
        // shows which list that widget opens.
        val opened = listOf(a, b).map { id ->
            widgets.getViewFor(id).performClick()
            shadowOf(app.ctx as android.app.Application).nextStartedActivity.getStringExtra(MainActivity.EXTRA_LIST)
        }
        assertEquals(listOf("folder:$folder", "starred"), opened)
    }

    // A renamed folder's list goes by its new name everywhere, not only in its header.
    @Test fun renamedFolderListUsesTheNewName() {
        app.ready()
        app.tap("World")
        app.tap("Folder")
        app.tap("Rename")
        app.type("Folder name", "Planet")
        app.tap("Save")
        // After the rename, the folder's list heading shows Planet and World appears nowhere.
        assertTrue(app.has("Planet") && !app.has("World"))
        app.tap("Mark read")
        // The Mark read sheet names the folder by its new name too.
        assertTrue(app.has("Everything in Planet"))
        app.tap("Close")
        app.tap("Folder")
        // The Folder sheet's last "Planet" text is its title.
        assertEquals("Planet", app.shown().last { it == "Planet" })
        app.tap("Close")
        app.back()
        // Home's row carries the new name with the folder's count of 12.
        assertEquals("12", app.trailing("Planet"))
    }

    // A shared link loses the sentence's closing punctuation, and the same share is saved once.
    @Test fun sharedLinkIsTrimmedAndSavedOnce() {
        app.serve()
        // The address is wrapped in parentheses and followed by a full stop. Only the bare address
        // must be kept, and the subject does not change that.
        val share = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Read this (https://web.test/news/1.html).")
            .putExtra(Intent.EXTRA_SUBJECT, "A subject")
        app.start(share)
        val saved = app.store.ids(Scope.Saved, false, false, System.currentTimeMillis())
        assertEquals("https://web.test/news/1.html", app.store.article(saved.single())!!.url)
        app.newIntent(share)
        // Sending the same share again leaves exactly the same saved ids.
        assertEquals(saved, app.store.ids(Scope.Saved, false, false, System.currentTimeMillis()))
        // Waits until the page text of the one saved article has been fetched.
        app.waitFor("the page's text") { app.store.article(saved.single())?.webHtml != null }
    }

    // Back (and Escape) closes an open sheet before it leaves a screen; past Home the app finishes.
    @Test fun backClosesTheSheetFirst() {
        app.ready()
        app.tap("All")
        app.longPress("News 1")
        // A long press opens the row's sheet. Back closes only the sheet and leaves the list on
        // top.
        assertTrue(app.act.sheets.isOpen)
        app.back()
        assertFalse(app.act.sheets.isOpen)
        assertTrue(app.act.top is ListScreen)
        // Escape is Back when no field is being typed in.
        app.key(KeyEvent.KEYCODE_ESCAPE)
        assertTrue(app.act.top is HomeScreen)
        app.back()
        // Back from Home finishes the activity.
        assertTrue(app.act.isFinishing)
    }

    // A feed's status tells of its failures; an empty name gives the feed its own title back.
    @Test fun feedScreenStatusAndName() {
        app.serve().subscribe()
        // After one update this added feed fails, so its status reads "Not updated yet. Failing
        // (1×)".
        app.store.addFeed("https://web.test/gone.rss", "Gone Feed", "", null, System.currentTimeMillis())
        app.start().update()
        app.tap("Gone Feed")
        app.tap("Feed")
        assertTrue(app.act.top is FeedScreen)
        assertTrue(app.shown().any { it.startsWith("Not updated yet. Failing (1×)") })
        app.back(); app.back()
        app.tap("World News")
        app.tap("Feed")
        app.tap("Name")
        app.type("The feed's own title", "Mine")
        app.tap("Save")
        assertTrue(app.has("Mine"))
        app.tap("Name")
        // Saving an empty name clears the custom title, and the feed shows its own title, World
        // News, again.
        app.type("The feed's own title", "")
        app.tap("Save")
        assertTrue(app.has("World News"))
    }
}
