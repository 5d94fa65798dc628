/*
 * Drives the whole app under Robolectric, one test per user job, by tapping, typing and pressing
 * keys through AppDriver and then checking both what is shown and what the store holds. Each test
 * first brings the app up with ready(), serve() or start(), and only then taps. The local helpers
 * id, article, footer and pages turn titles and the reader's footer into store rows and page
 * counts. Some tests mount their own HTTP stubs through Stubs. siteSignInCarriesItsCookies puts
 * Stubs.start() in a finally block, so it runs even when its update fails.
 */
package com.dorlarex.feeds

import android.app.AlarmManager
import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.widget.ImageView
import android.widget.TextView
import com.dorlarex.feeds.core.opml.Opml
import com.dorlarex.feeds.data.Editions
import com.dorlarex.feeds.data.Scope
import com.dorlarex.feeds.sync.RefreshState
import com.dorlarex.feeds.sync.SignIns
import com.dorlarex.feeds.ui.AddScreen
import com.dorlarex.feeds.ui.ArticleScreen
import com.dorlarex.feeds.ui.EditionScreen
import com.dorlarex.feeds.ui.FeedScreen
import com.dorlarex.feeds.ui.HomeScreen
import com.dorlarex.feeds.ui.ListScreen
import com.dorlarex.feeds.ui.SignInScreen
import android.webkit.CookieManager
import com.sun.net.httpserver.HttpHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.MinifluxStub
import stubs.Stubs
import stubs.WallabagStub
import java.io.File
import java.util.Collections

/** The jobs of the app, one test each, from MainActivity through the screens as a user taps them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppJobsTest {
    /**
     * JUnit builds a fresh instance for every test method, so each test gets its own AppDriver,
     * and close() after the test releases it.
     */
    private val app = AppDriver()

    @After fun close() = app.close()

    /**
     * Articles are found by title, so the titles the tests use must be unique among the articles.
     * With no row, moveToFirst is false and getLong(0) throws instead of returning an id.
     */
    private fun id(title: String) = app.store.db.rawQuery("SELECT id FROM articles WHERE title = ?", arrayOf(title))
        .use { it.moveToFirst(); it.getLong(0) }

    /**
     * The !! turns a missing article into a NullPointerException, so a wrong title fails the test
     * at once.
     */
    private fun article(title: String) = app.store.article(id(title))!!

    /** The reader's footer, "page of pages". */
    private fun footer() = app.shown().last { Regex("^\\d+ of \\d+").containsMatchIn(it) }

    /**
     * Takes the total from a footer such as "3 of 7 …": the text after " of " is "7 …", cutting at
     * the space leaves "7", and the result is 7.
     */
    private fun pages() = footer().substringAfter(" of ").substringBefore(' ').trim().toInt()

    // Job 2
    @Test fun addFeedFromItsSite() {
        app.serve().start()
        app.tap("Add")
        app.type("Site or feed address", "web.test/extra/")
        app.tap("Find")
        // The search runs off the main thread, so the test polls until the answer is shown before
        // tapping the found feed.
        app.waitFor("the feed") { app.has("One feed found.") }
        app.tap("Extra Feed")
        app.tap("New folder…")
        app.type("Folder name", "Later")
        app.tap("Create")
        // The wait ends only when exactly one feed exists with 2 unread, so the store must start
        // with no feeds here.
        app.waitFor("its articles") { app.store.feeds().singleOrNull()?.unread == 2 }
        app.back()
        assertTrue(app.act.top is HomeScreen)
        // The folder's count is the sum of its feeds' counts, and it holds just the one feed, so
        // both rows show 2.
        assertEquals("2", app.trailing("Later"))
        assertEquals("2", app.trailing("Extra Feed"))

        app.tap("Add")
        app.type("Site or feed address", "https://web.test/plain.html")
        // This time the address has a scheme and is sent with done on the field instead of the
        // Find button. A plain HTML page that declares no feed gives the "No feed found" answer.
        app.done("Site or feed address")
        app.waitFor("the answer") { app.has("No feed found at that address.") }
    }

    // Job 3
    @Test fun listPagesStarsAndMarksRead() {
        app.ready()
        app.tap("All")
        // The list opens on page 1. Page Down moves to page 2, where Blog 1, a first-page row, is
        // no longer shown.
        assertTrue(footer().startsWith("1 of "))
        app.key(KeyEvent.KEYCODE_PAGE_DOWN)
        assertTrue(footer().startsWith("2 of "))
        assertFalse(app.has("Blog 1"))
        app.key(KeyEvent.KEYCODE_PAGE_UP)

        // A long press opens the row's sheet, and Star and Mark read act on that row's article in
        // the store.
        app.longPress("Blog 1")
        app.tap("Star")
        assertTrue(article("Blog 1").starred)
        app.longPress("Blog 1")
        app.tap("Mark read")
        assertTrue(article("Blog 1").read)
        // The list shows unread articles only, so marking Blog 1 read removes its row.
        assertFalse(app.has("Blog 1"))

        app.tap("Mark read")
        app.tap("Older than 24 hours")
        // Only the articles older than 24 hours are marked: News 11 and News 12 are, and News 10
        // is newer and stays unread.
        assertEquals(listOf(true, true, false), listOf("News 11", "News 12", "News 10").map { article(it).read })

        // Show all lists read articles again, and the toggle then offers "Unread only".
        app.tap("Show all")
        assertTrue(app.has("Unread only"))
        assertTrue(app.has("Blog 1"))

        // Opening an article keeps its picture, which then shows beside its row.
        app.key(KeyEvent.KEYCODE_PAGE_DOWN)
        app.tap("News 2")
        // The picture is cached under its image address, so the test waits for that key rather
        // than for a view.
        app.waitFor("the kept picture") { app.act.pictures.cached("https://web.test/news/2.png") != null }
        app.back()
        assertTrue(app.allOf<ImageView>().isNotEmpty())
    }

    // Job 4
    @Test fun readArticle() {
        app.ready()
        app.tap("All")
        app.tap("News 1")
        // Opening an article marks it read in the store.
        assertTrue(article("News 1").read)
        // The feed's text: it has only a summary, so the webpage's text was shown.
        app.tap("Text")
        app.tap("Feed text")
        val feedPages = pages()
        assertTrue(feedPages > 1)

        // The link in the text opens its sheet.
        val screen = app.act.top as ArticleScreen
        // Reads the screen's private "pages" field by reflection, so renaming that field or
        // changing its type breaks this test.
        val laid = ArticleScreen::class.java.getDeclaredField("pages").apply { isAccessible = true }.get(screen) as ArticlePages
        // single() fails unless exactly one link on page 0 points to the elsewhere address. Its
        // box gives the spot to touch.
        val link = laid.links(0).single { it.external == "https://web.test/elsewhere" }.box
        val page = app.viewOf<PageView>()
        app.touch(page, link.centerX(), link.centerY())
        app.tap("Copy link")
        assertEquals("https://web.test/elsewhere",
            app.ctx.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())

        // A tap on the right turns forward; keys from Keys turn and star.
        app.touch(page, page.width * 0.8f, page.height * 0.9f)
        assertTrue(footer().startsWith("2 of "))
        app.key(KeyEvent.KEYCODE_DPAD_LEFT)
        assertTrue(footer().startsWith("1 of "))
        app.key(KeyEvent.KEYCODE_SPACE)
        assertTrue(footer().startsWith("2 of "))
        app.tap("Star")
        // Star relabels its button "Starred" and stars the article in the store. S then toggles
        // the star off.
        assertTrue(app.has("Starred") && article("News 1").starred)
        app.key(KeyEvent.KEYCODE_S)
        assertFalse(article("News 1").starred)

        // Text modes: the webpage's own text, then both.
        app.tap("Text")
        app.tap("Webpage text")
        // The webpage text is fetched in the background, so the test waits for both the stored
        // webHtml and the loading message to go away.
        app.waitFor("the page's text") { article("News 1").webHtml != null && !app.has("Getting the full article…") }
        assertTrue(pages() < feedPages)
        app.tap("Text")
        app.tap("Both")
        // "Both" lays out the feed text and the webpage text together, so it needs more pages than
        // the feed text alone.
        assertTrue(pages() > feedPages)

        // The type sheet: a larger size lays the article out again when the sheet closes.
        val before = pages()
        app.tap("Aa")
        repeat(4) { app.tap("Larger") }
        app.tap("Close")
        // Four taps on Larger are stored as a font size of 12.5. Closing the sheet lays the
        // article out again, which adds pages.
        assertEquals(12.5f, Settings.typography(app.ctx).fontSize)
        assertTrue(pages() > before)

        // On past the last page: the next article.
        app.tap("Text")
        app.tap("Feed text")
        // From the first page, pages() taps turn forward pages − 1 times to reach the last page
        // and once more past it, which opens the next article, News 2.
        repeat(pages()) { app.touch(page, page.width * 0.8f, page.height * 0.9f) }
        assertNotSame(screen, app.act.top)
        assertTrue(article("News 2").read)

        // Keys move between articles; the read key toggles from what is stored, so News 1, made
        // unread and opened again, is read, and one press makes it unread.
        app.key(KeyEvent.KEYCODE_K)
        app.key(KeyEvent.KEYCODE_M)
        app.key(KeyEvent.KEYCODE_J)
        app.key(KeyEvent.KEYCODE_K)
        assertTrue(article("News 1").read)
        app.key(KeyEvent.KEYCODE_M)
        assertFalse(article("News 1").read)
    }

    // Job 4: pages are laid out in points, so a screen of the same size in dp holds as much at any density.
    @Test fun articlePagesAreTheSameAtEveryDensity() {
        app.ready()
        // Each round of the loop opens News 1 and so marks it read. With unread-only off, the
        // second round still finds News 1 in the list.
        Settings.put(app.ctx, "unread_only", false)
        val counts = listOf("xhdpi", "mdpi").map { dpi ->
            RuntimeEnvironment.setQualifiers("w411dp-h891dp-$dpi")
            app.start()
            app.tap("All")
            app.tap("News 1")
            app.tap("Text")
            app.tap("Feed text")
            pages()
        }
        // Rounding at the last page may differ, so the two counts may differ by one page at most.
        assertTrue("pages at xhdpi and mdpi: $counts", Math.abs(counts[0] - counts[1]) <= 1)
    }

    // Job 5
    @Test fun searchFindsWords() {
        app.ready()
        app.tap("Search")
        app.type("Words to find", "zebra")
        app.tap("Find")
        assertTrue(app.act.top is ListScreen)
        // The list's title quotes the searched words in curly quotes. News 3 holds "zebra" and
        // News 2 does not.
        assertTrue(app.has("“zebra”"))
        assertTrue(app.has("News 3"))
        assertFalse(app.has("News 2"))
    }

    // Job 6
    @Test fun editionInOrderKeepsThePlace() {
        app.ready()
        app.tap("Edition")
        assertTrue(app.act.top is EditionScreen)
        app.tap("Contents")
        // The Contents list keeps edition order, with News 1 first.
        val titles = app.shown().filter { it.startsWith("News ") || it.startsWith("Blog ") }
        assertEquals("News 1", titles.first())
        app.back()

        // Read opens the edition's first article, and J moves on to the next. Each article is
        // marked read as it opens.
        app.tap("Read")
        assertTrue(article("News 1").read)
        app.key(KeyEvent.KEYCODE_J)
        assertTrue(article("News 2").read)
        app.back()
        val e = Editions(app.store).latest()!!
        // After News 1 and News 2 are read, the stored place is 1. Read then resumes at News 2, so
        // a single J reaches News 3.
        assertEquals(1, Editions(app.store).place(e.id))
        app.tap("Read")
        app.key(KeyEvent.KEYCODE_J)
        assertTrue(article("News 3").read)
    }

    // Job 7
    @Test fun settingsRowsChangeTheirSettings() {
        app.ready()
        app.tap("Settings")
        app.tap("Update")
        app.tap("Every 3 hours")
        val jobs = app.ctx.getSystemService(JobScheduler::class.java)!!
        // Every 3 hours is 180 × 60,000 = 10,800,000 ms, the interval of the pending periodic job.
        assertEquals(180 * 60_000L, jobs.getPendingJob(4101)!!.intervalMillis)

        val alarms = shadowOf(app.ctx.getSystemService(AlarmManager::class.java))
        app.tap("Time")
        app.tap("7:00 AM")
        // The expected trigger time is worked out again with Editions.next from the current time,
        // the same way the app schedules it.
        assertEquals(Editions(app.store).next(System.currentTimeMillis(), 420), alarms.peekNextScheduledAlarm()!!.triggerAtTime)
        app.tap("Daily edition")
        // Tapping Daily edition turns the edition off and cancels its alarm.
        assertFalse(Settings.editionOn(app.ctx))
        assertNull(alarms.peekNextScheduledAlarm())

        app.tap("Muted words")
        app.type("Words, separated by commas", "zebra")
        app.tap("Save")
        // Muting "zebra" drops News 3, the article holding that word, from the ids of All.
        assertFalse(id("News 3") in app.store.ids(Scope.All, true, false, System.currentTimeMillis()))

        app.tap("Add an action")
        app.type("Name", "Keep")
        // The field is found by its hint, which is the example address template. The action's
        // {url} is filled in with the article's address.
        app.type("https://example.com/save?u={url}", "https://keep.test/?u={url}")
        app.tap("Save")
        app.tap("Star")
        app.act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F))
        // After Star is chosen, the next key pressed becomes the star key. codes returns only F,
        // so the new key replaces the old keys rather than adding to them.
        assertEquals(listOf(KeyEvent.KEYCODE_F), Keys.codes(app.ctx, "star"))

        // An account signs in, syncs its feeds, and signs out again.
        val miniflux = MinifluxStub("u", "p", "key")
        miniflux.item(miniflux.sub("https://web.test/mf.rss", "Synced Feed", "Synced"), "Synced 1", System.currentTimeMillis())
        Stubs.mount(Stubs.MINIFLUX, miniflux)
        app.tap("Miniflux")
        app.type("Server address", "miniflux.test")
        app.type("API key", "wrong")
        app.tap("Save")
        // A wrong key does not stop the save. The refused sync shows as a "Not syncing: " status.
        app.waitFor("the refused sync") { app.shown().any { it.startsWith("Not syncing: ") } }
        app.tap("Miniflux")
        app.type("API key", "key")
        app.tap("Save")
        app.waitFor("the synced feed") { app.store.feeds().any { it.title == "Synced Feed" } && app.has("Signed in. Feeds sync with it.") }
        app.tap("Miniflux")
        app.tap("Sign out")
        // Signing out removes the feeds the account synced, and the row goes back to its sign-in
        // prompt.
        assertTrue(app.store.feeds().none { it.title == "Synced Feed" })
        assertTrue(app.has("Sync with a Miniflux server"))

        // A read-later service is set up here and sent to from an article.
        val wallabag = WallabagStub("id", "secret", "u", "p")
        Stubs.mount(Stubs.WALLABAG, wallabag)
        app.tap("wallabag")
        listOf("Server address" to "wallabag.test", "Client ID" to "id", "Client secret" to "secret",
            "Username" to "u", "Password" to "p").forEach { (hint, v) -> app.type(hint, v) }
        app.tap("Save")

        app.tap("Layout")
        app.tap("Compact")
        app.back()
        // The Compact layout drops the "Every feed" row but keeps the All row.
        assertFalse(app.has("Every feed"))
        assertTrue(app.has("All"))

        app.tap("All")
        app.tap("News 1")
        app.tap("Share")
        // The share sheet lists the custom "Keep" action added above beside the wallabag sender.
        assertTrue(app.has("Keep"))
        app.tap("Send to wallabag")
        app.waitFor("the answer") { app.has("Sent to wallabag.") }
        // The stub records each save as a pair of address and title.
        assertEquals(listOf("https://web.test/news/1.html" to "News 1"), wallabag.saved)
    }

    // Job 8
    @Test fun opmlImportAndExport() {
        app.serve().start()
        val file = File(app.ctx.filesDir, "in.opml")
        // World News sits inside the World folder, and Plain Blog is at the top level. The export
        // below must keep that shape.
        file.writeText("""<?xml version="1.0"?><opml version="2.0"><body><outline text="World">
            <outline type="rss" text="World News" xmlUrl="https://web.test/news.rss"/></outline>
            <outline type="rss" text="Plain Blog" xmlUrl="https://web.test/blog.atom"/></body></opml>""")
        // importOpml starts an ACTION_OPEN_DOCUMENT picker. The test answers it with the file's
        // URI as if the user had picked it.
        app.act.importOpml()
        val pick = shadowOf(app.act).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        shadowOf(app.act).receiveResult(pick.intent, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // idle() lets the queued result handling run before the message is checked.
        app.idle()
        assertTrue(app.has("2 feeds imported. Updating them now."))
        app.waitFor("the imported feeds' articles") {
            // The wait ends only when no refresh is running and all 15 unread articles of the two
            // imported feeds are stored.
            !RefreshState.running && app.store.feeds().sumOf { it.unread } == 15
        }
        app.tap("OK")
        assertEquals("12", app.trailing("World"))

        val out = File(app.ctx.filesDir, "out.opml")
        app.act.exportOpml()
        val save = shadowOf(app.act).nextStartedActivityForResult
        shadowOf(app.act).receiveResult(save.intent, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(out)))
        app.idle()
        // Read back, the export gives World News with its one folder and Plain Blog with none.
        assertEquals(setOf("https://web.test/news.rss" to listOf("World"), "https://web.test/blog.atom" to emptyList()),
            Opml.read(out.readBytes()).map { it.xmlUrl to it.folders }.toSet())
    }

    // Job 9
    @Test fun sharedLinksAreSavedOrSubscribed() {
        app.serve()
        // The link is taken out of the prose around it. The page is saved at once and its text is
        // fetched afterwards.
        app.start(Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Read this: https://web.test/news/1.html"))
        assertTrue(app.has("Saved. Its text is being fetched for reading offline."))
        val saved = app.store.ids(Scope.Saved, false, false, System.currentTimeMillis()).single()
        app.waitFor("the page's text") { app.store.article(saved)?.webHtml != null }
        assertEquals("News 1", app.store.article(saved)!!.title)
        app.tap("OK")
        assertEquals("1", app.trailing("Saved"))

        // A share sent to the SubscribeInFeeds component opens the Add screen with the address
        // filled in and the search already run.
        app.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain")
            .setComponent(ComponentName(app.ctx, "com.dorlarex.feeds.SubscribeInFeeds"))
            .putExtra(Intent.EXTRA_TEXT, "https://web.test/extra/"))
        assertTrue(app.act.top is AddScreen)
        assertEquals("https://web.test/extra/", app.field("Site or feed address").text.toString())
        app.waitFor("the feed") { app.has("Extra Feed") }
    }

    // Job 10
    @Test fun widgetsShowTheirListAndOpenIt() {
        app.ready()
        val widgets = shadowOf(AppWidgetManager.getInstance(app.ctx))
        val unread = widgets.createWidget(UnreadWidget::class.java, R.layout.widget_unread)
        // The configure activity is given the new widget's id. Tapping World ties that widget to
        // the World folder.
        app.drive(Robolectric.buildActivity(WidgetConfigure::class.java,
            Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, unread)))
        app.tap("World")
        val view = widgets.getViewFor(unread)
        assertEquals("World", view.text(R.id.widget_title))
        assertEquals("12", view.text(R.id.widget_count))

        val headlines = widgets.createWidget(HeadlinesWidget::class.java, R.layout.widget_headlines)
        val lines = widgets.getViewFor(headlines)
        assertEquals("All", lines.text(R.id.widget_title))
        // The headlines widget has not been configured, so it shows All, with Blog 1 as its first
        // headline.
        assertEquals("Blog 1", lines.text(R.id.headline_0))

        // A tap on the widget starts an activity through the application. That intent is captured
        // and then delivered to the running activity.
        view.findViewById<android.view.View>(R.id.widget_root)!!.performClick()
        val opened = shadowOf(app.ctx as android.app.Application).nextStartedActivity
        app.on = app.act
        app.newIntent(opened)
        assertTrue(app.act.top is ListScreen)
        assertTrue(app.has("World") && app.has("News 1"))
        // Back from the list the widget opened returns to Home.
        app.back()
        assertTrue(app.act.top is HomeScreen)
    }

    // Job 11
    @Test fun feedScreenRenamesMovesMutesAndUnsubscribes() {
        app.ready()
        app.tap("World News")
        app.tap("Feed")
        assertTrue(app.act.top is FeedScreen)
        // The feed is kept by its id, because its title is about to change.
        val feed = app.store.feeds().first { it.url.endsWith("news.rss") }.id

        app.tap("Name")
        app.type("The feed's own title", "Planet News")
        app.tap("Save")
        assertEquals("Planet News", app.store.feed(feed)!!.title)
        app.tap("Folder")
        app.tap("No folder")
        // "No folder" stores a null folderId.
        assertNull(app.store.feed(feed)!!.folderId)
        app.tap("Muted words")
        app.type("Words, separated by commas", "zebra")
        app.tap("Save")
        // Muting marks the matching articles in their muted column rather than deleting them.
        assertTrue(app.store.db.rawQuery("SELECT muted FROM articles WHERE title = 'News 3'", null)
            .use { it.moveToFirst(); it.getInt(0) == 1 })
        app.tap("Article text")
        app.tap("Both")
        // The "Both" choice is stored as the string "both" on the feed.
        assertEquals("both", app.store.feed(feed)!!.display)

        app.tap("Unsubscribe")
        // Unsubscribing deletes the feed and goes back to Home, where its row is gone.
        assertTrue(app.act.top is HomeScreen)
        assertNull(app.store.feed(feed))
        assertFalse(app.has("Planet News"))
    }

    // Job 12
    @Test fun siteSignInCarriesItsCookies() {
        app.ready()
        app.tap("World News")
        app.tap("Feed")
        app.tap("Sign in to its site")
        assertTrue(app.act.top is SignInScreen)
        // The cookie is set directly in the CookieManager, as a sign-in page would set it. Done
        // then records the host.
        CookieManager.getInstance().setCookie("https://web.test/", "session=abc")
        app.tap("Done")
        assertTrue("web.test" in SignIns.hosts(app.ctx))

        // Requests are handled on server threads while the test thread reads the list, so it is
        // synchronized.
        val cookies = Collections.synchronizedList(ArrayList<String>())
        // The handler records every request's Cookie header and then passes the request on to the
        // usual web stub.
        Stubs.mount(Stubs.WEB, HttpHandler { ex ->
            cookies += ex.requestHeaders.getFirst("Cookie").orEmpty(); Stubs.web.handle(ex)
        })
        try {
            // Back twice returns to Home before the update, and Stubs.start() runs even if the
            // update throws.
            app.back(); app.back()
            app.update()
        } finally { Stubs.start() }
        // Requiring a non-empty list makes sure at least one request was made. Each recorded
        // header must carry the session cookie.
        assertTrue(cookies.isNotEmpty() && cookies.all { it.contains("session=abc") })
        assertNotNull(app.store.meta("last_refresh"))
    }
}
