/*
 * Runs the app under Robolectric. The usual order is serve to register stub responses, subscribe
 * to add the feeds straight to the Store, then start to bring MainActivity up; ready chains these
 * and runs one update. Lookups walk the view tree of the activity held in on, parents before
 * children and children in order, so later-added views such as sheets come last and matches prefer
 * the last one. Every action ends in idle, which drains the main looper and lays out pending
 * changes. close waits for updates, tears the activities down and resets the database.
 */
package com.dorlarex.feeds

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.dorlarex.feeds.data.Db
import com.dorlarex.feeds.data.Store
import com.dorlarex.feeds.sync.RefreshState
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.Stubs
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.imageio.ImageIO

/**
 * Drives the app in tests as a user does: starts MainActivity as the launcher does, reads what
 * the screen shows and taps it. The web replacement (stubs/) serves two feeds: "World News"
 * (RSS, twelve items, two of them two days old) in the folder "World", and "Plain Blog" (Atom,
 * three entries) in no folder.
 */
class AppDriver {
    /**
     * The application that Robolectric made for this test.
     */
    val ctx: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the Store opens the database only after the reset in init.
     */
    val store: Store by lazy { Store(Db.get(ctx).writableDatabase) }
    /**
     * Every controller started here, so close can tear down every activity that was driven.
     */
    private val controllers = ArrayList<ActivityController<out Activity>>()
    lateinit var act: MainActivity
    /** Where taps and lookups go: MainActivity, or another activity being driven. */
    var on: Activity? = null

    /**
     * Each driver starts with a freshly reset database.
     */
    init { Db.resetForTest() }

    fun serve(): AppDriver {
        // The stub web is cleared each time, so serve replaces any earlier responses.
        Stubs.start()
        Stubs.web.clear()
        val now = System.currentTimeMillis()
        Stubs.web.put("/news.rss", rss("World News", "https://web.test/news/",
            (1..12).map { n -> Triple("News $n", now - (if (n > 10) 48L else n.toLong()) * 3_600_000L, body(n)) }))
        // Blog entry n is n times ten minutes old.
        Stubs.web.put("/blog.atom", atom("Plain Blog", (1..3).map { n -> "Blog $n" to now - n * 600_000L }))
        Stubs.web.put("/news/1.html", page("News 1", "The whole story of the first news, as its page tells it."))
        // A site page that names a feed through an alternate link to /extra.rss, which is served
        // next.
        Stubs.web.put("/extra/", "<html><head><title>Extra</title><link rel=\"alternate\" " +
            "type=\"application/rss+xml\" href=\"/extra.rss\"></head><body>A site.</body></html>", "text/html")
        Stubs.web.put("/extra.rss", rss("Extra Feed", "https://web.test/x/",
            listOf(Triple("Extra 1", now, "<p>One.</p>"), Triple("Extra 2", now, "<p>Two.</p>"))))
        // A page with no feed link.
        Stubs.web.put("/plain.html", page("Nothing", "A page that names no feed."))
        Stubs.web.put("/news/2.png", ByteArrayOutputStream().also {
            // A blank 64 by 48 PNG, served as the picture in News 2's body.
            ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray())
        return this
    }

    /** The two feeds, added as an import would add them, not yet updated. */
    fun subscribe(): AppDriver {
        val now = System.currentTimeMillis()
        // Arguments: feed URL, title, site link, folder id (null for none) and the time added.
        store.addFeed("https://web.test/news.rss", "World News", "https://web.test/", store.folderId("World"), now)
        store.addFeed("https://web.test/blog.atom", "Plain Blog", "", null, now)
        return this
    }

    fun start(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): AppDriver {
        // The intent's class is set to MainActivity, so any intent passed in starts MainActivity.
        val c = Robolectric.buildActivity(MainActivity::class.java, intent.setClass(ctx, MainActivity::class.java))
        controllers += c
        // setup takes the activity through create, start and resume until it is visible.
        act = c.setup().get()
        on = act
        // Runs whatever the startup posted to the main looper.
        idle()
        return this
    }

    /** Served, subscribed, started and updated by hand from Home. */
    fun ready(): AppDriver = serve().subscribe().start().also { update() }

    /** Taps Home's Update and waits for the update to end. */
    fun update() {
        // Compares against the value from before the tap, so an update recorded earlier does not
        // end the wait. The wait ends only when no update is running and the value has changed.
        val before = store.meta("last_refresh")
        tap("Update")
        waitFor("the update") { !RefreshState.running && store.meta("last_refresh") != before }
    }

    fun newIntent(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        (controllers.first() as ActivityController<MainActivity>).newIntent(intent)
        idle()
    }

    fun <A : Activity> drive(c: ActivityController<A>): A {
        controllers += c
        // on switches to the new activity, so taps and lookups go there from now on.
        return c.setup().get().also { on = it; idle() }
    }

    fun close() {
        // Waits for any update first, so background work does not run into the teardown and the
        // database reset.
        waitFor("no update running") { !RefreshState.running }
        // Newest first. runCatching stops one failing teardown from skipping the rest.
        controllers.reversed().forEach { c -> runCatching { c.pause().stop().destroy() } }
        idle()
        Db.resetForTest()
    }

    // ---- the screen ----------------------------------------------------------

    fun idle() {
        // Idled twice: once to run posted work before the layout, and once for what the layout
        // posts in turn.
        shadowOf(Looper.getMainLooper()).idle()
        val root = on?.window?.decorView ?: return
        // Lays out what changed, as the next frame would.
        if (root.isLayoutRequested && root.width > 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, root.width, root.height)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun waitFor(what: String, cond: () -> Boolean) {
        // A 30-second deadline. The condition is checked after each idle, then polled every 20 ms.
        // A timeout lists the texts on screen.
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; shown: ${shown()}")
            Thread.sleep(20)
        }
    }

    /**
     * Parents before children, children in index order.
     */
    private fun views(v: View = on!!.window.decorView): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)

    /** The texts on screen, in order; an open sheet's come last. */
    fun shown(): List<String> = views().filter { it.isShown && it is TextView }.map { (it as TextView).text.toString() }

    fun has(text: String) = text in shown()

    /** The last view on screen with this text (a sheet's tick aside) or description: a sheet's
     *  before the screen's. */
    fun find(text: String): View = views().lastOrNull {
        // Drops the tick and two spaces that sheets put before the chosen option, so "Name" also
        // matches "✓  Name". A contentDescription match finds icon controls such as Back and
        // Close.
        it.isShown && ((it as? TextView)?.text?.toString()?.removePrefix("✓  ") == text ||
            it.contentDescription?.toString() == text)
    } ?: throw AssertionError("\"$text\" is not shown; shown: ${shown()}")

    fun tap(text: String) {
        var v: View = find(text)
        // Climbs to the nearest ancestor with a click listener, so tapping a row's title clicks
        // the row that Rows.row built.
        while (!v.hasOnClickListeners()) v = v.parent as? View ?: throw AssertionError("\"$text\" takes no tap")
        v.performClick()
        idle()
    }

    fun longPress(text: String) {
        var v: View = find(text)
        // Climbs the same way to the nearest long-clickable ancestor.
        while (!v.isLongClickable) v = v.parent as? View ?: throw AssertionError("\"$text\" takes no long press")
        v.performLongClick()
        idle()
    }

    /** The text at the end of the row titled [title] (a count on Home), or null. */
    fun trailing(title: String): String? {
        // The title's parent is the text column and its grandparent is the row. The row's last
        // child is the trailing view when there is one; otherwise it is the column, which is not a
        // TextView, so the result is null.
        val row = find(title).parent.parent as ViewGroup
        return (row.getChildAt(row.childCount - 1) as? TextView)?.text?.toString()
    }

    /**
     * Matched by hint, taking the last shown match, so a field in an open sheet wins over one on
     * the screen.
     */
    fun field(hint: String): EditText = views().filterIsInstance<EditText>()
        .lastOrNull { it.isShown && it.hint?.toString() == hint } ?: throw AssertionError("no field \"$hint\"; shown: ${shown()}")

    /**
     * Sets the text without idling.
     */
    fun type(hint: String, text: String) = field(hint).setText(text)

    /** The keyboard's Done on a field. */
    fun done(hint: String) { field(hint).onEditorAction(EditorInfo.IME_ACTION_DONE); idle() }

    fun key(code: Int) {
        // A key down then a key up, sent through MainActivity's dispatch even when on points at
        // another activity.
        act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        idle()
    }

    /**
     * Always MainActivity's back, not on's.
     */
    fun back() { act.back(); idle() }

    /** A tap at (x, y) in the view, as a finger makes it. */
    fun touch(v: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        // Down and up at the same point, 50 ms apart, in the view's own coordinates.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    /**
     * The last shown view of that type.
     */
    inline fun <reified T : View> viewOf(): T = allOf<T>().last()

    inline fun <reified T : View> allOf(): List<T> = all().filterIsInstance<T>().filter { it.isShown }

    fun all(): List<View> = views()

    /**
     * Draws the root at its laid-out size; createBitmap needs a width and height above zero, so
     * the root must have been laid out first.
     */
    fun png(file: File) {
        val root = on!!.window.decorView
        val b = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(b))
        file.parentFile?.mkdirs()
        file.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        /**
         * RFC822 is the RSS pubDate format. ISO, with an XXX zone offset, is the Atom date format.
         */
        private val RFC822 = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
        private val ISO = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)

        /** News 1 runs over several pages and links out; News 2 has a picture; News 3 has a rare word to find. */
        fun body(n: Int): String = when (n) {
            // The image URL is the PNG that serve registers.
            2 -> "<p>Item 2 of the news, with a picture.</p><img src=\"https://web.test/news/2.png\">"
            // One link followed by 40 paragraphs, enough to run over several pages.
            1 -> "<p>See <a href=\"https://web.test/elsewhere\">elsewhere</a> first.</p>" +
                (1..40).joinToString("") { "<p>Paragraph $it of the first news, long enough to fill a line or two of the page.</p>" }
            3 -> "<p>A zebra crossed the road.</p>"
            else -> "<p>Item $n of the news, short.</p>"
        }

        fun rss(title: String, base: String, items: List<Triple<String, Long, String>>) =
            "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>$title</title><link>https://web.test/</link>" +
                items.withIndex().joinToString("") { (i, it) ->
                    "<item><title>${it.first}</title><link>$base${i + 1}.html</link><guid>$base${i + 1}</guid>" +
                        "<pubDate>${RFC822.format(Date(it.second))}</pubDate>" +
                        "<description><![CDATA[${it.third}]]></description></item>"
                } + "</channel></rss>"

        /**
         * Entry ids and links are numbered from 0, and the content is HTML escaped inside the XML.
         */
        fun atom(title: String, entries: List<Pair<String, Long>>) =
            "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\"><title>$title</title>" +
                "<id>urn:blog</id><updated>${ISO.format(Date())}</updated>" +
                entries.withIndex().joinToString("") { (i, e) ->
                    "<entry><title>${e.first}</title><id>urn:blog:$i</id><link href=\"https://web.test/blog/$i\"/>" +
                        "<updated>${ISO.format(Date(e.second))}</updated><content type=\"html\">&lt;p&gt;Entry $i.&lt;/p&gt;</content></entry>"
                } + "</feed>"

        /**
         * An article with an h1 and six paragraphs of the given text.
         */
        fun page(title: String, text: String) = "<html><head><title>$title</title></head><body><article><h1>$title</h1>" +
            (1..6).joinToString("") { "<p>$text Its part $it goes on with more words, so that a reader finds a body here.</p>" } +
            "</article></body></html>"
    }
}

/** The text of a widget's view. */
fun View.text(id: Int): String = findViewById<TextView>(id)!!.text.toString()
