/*
 * Drives the app's refresh path end to end under Robolectric. Stubs.web serves an RSS feed, an
 * Atom feed, an article page and three PNGs. The tests run RefreshState.runOnce, Editions,
 * RefreshJob, the saving of a shared page, and Pictures over that content. setUp resets the
 * database, starts Stubs and replaces every served page, so each test sees the same two feeds of
 * two entries each. subscribe adds World in a folder of its own, and Blog with no folder.
 */
package com.dorlarex.feeds.sync

import android.app.AlarmManager
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.dorlarex.feeds.Settings
import com.dorlarex.feeds.core.extract.Extract
import com.dorlarex.feeds.data.Db
import com.dorlarex.feeds.data.Editions
import com.dorlarex.feeds.data.Pictures
import com.dorlarex.feeds.data.Scope
import com.dorlarex.feeds.data.Store
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import stubs.Stubs
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** Refresh, muting, search, the edition, the refresh job, saved pages and pictures, each as the app runs it. */
@RunWith(RobolectricTestRunner::class)
class RefreshJobsTest {
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var store: Store
    /**
     * The page map that Stubs serves, shared by every test.
     */
    private val web = Stubs.web

    @Before fun setUp() {
        Db.resetForTest()
        store = Store(Db.get(ctx).writableDatabase)
        Stubs.start()
        // Cleared first, so that no page from an earlier test remains.
        web.clear()
        web.put("/world.rss", """<?xml version="1.0"?><rss version="2.0"><channel><title>World</title><link>https://web.test/</link>
            ${item(1, "Rain in Spain", "Falls mainly on the plain.", """<enclosure url="https://web.test/p1.png" type="image/png" length="1"/>""")}
            ${item(2, "Markets calm", "Stocks held steady.")}</channel></rss>""")
        web.put("/blog.atom", """<?xml version="1.0"?><feed xmlns="http://www.w3.org/2005/Atom"><title>Blog</title><id>urn:blog</id>
            <link href="https://web.test/blog/"/><updated>2024-05-01T10:00:00Z</updated>
            ${entry(1, "Garden notes")}${entry(2, "Dogs and cats")}</feed>""")
        web.put("/w/1.html", page("Rain in Spain"))
        // Three PNGs of different sizes, so the eviction test can work with their byte counts.
        web.put("/p1.png", png(64, 48))
        web.put("/p2.png", png(40, 30))
        web.put("/p3.png", png(30, 20))
    }

    @After fun tearDown() = Db.resetForTest()

    private fun item(n: Int, title: String, body: String, extra: String = "") =
        "<item><title>$title</title><link>https://web.test/w/$n.html</link><guid>w$n</guid><description>$body</description>$extra</item>"

    private fun entry(n: Int, title: String) = """<entry><title>$title</title><id>urn:b$n</id><link href="https://web.test/b/$n.html"/>
        <updated>2024-05-0${n}T10:00:00Z</updated><content type="html">&lt;p&gt;$title, told briefly.&lt;/p&gt;</content></entry>"""

    /**
     * Six long paragraphs inside an article element give extraction enough text to work with.
     */
    private fun page(title: String) = "<html><head><title>$title</title></head><body><article><h1>$title</h1>" +
        (1..6).joinToString("") { "<p>Paragraph $it of the whole story: the rain came early and stayed on the plain all week long.</p>" } +
        "</article></body></html>"

    private fun png(w: Int, h: Int): ByteArray = ByteArrayOutputStream().also {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        // A gradient fill; x * 4 and y * 4 stay within a byte for sides up to 64.
        for (x in 0 until w) for (y in 0 until h) img.setRGB(x, y, (x * 4 shl 16) or (y * 4 shl 8))
        ImageIO.write(img, "png", it)
    }.toByteArray()

    private fun subscribe(): Pair<Long, Long> {
        val now = System.currentTimeMillis()
        // World is filed in a folder named World; Blog has no folder.
        return store.addFeed("https://web.test/world.rss", "World", "", store.folderId("World"), now) to
            store.addFeed("https://web.test/blog.atom", "Blog", now = now)
    }

    private fun titles(scope: Scope, unreadOnly: Boolean = false) =
        store.rows(store.ids(scope, unreadOnly, false, System.currentTimeMillis())).map { it.title }

    private fun idOf(title: String) = store.db.rawQuery("SELECT id FROM articles WHERE title = ?", arrayOf(title))
        .use { it.moveToFirst(); it.getLong(0) }

    @Test fun refreshStoresTakes304BacksOffAndFetchesAhead() {
        // An unmetered network, so texts and pictures are fetched ahead (the default setting).
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        })
        val (world, _) = subscribe()
        // gone.rss is never served, so fetching it fails with a 404.
        val gone = store.addFeed("https://web.test/gone.rss", "Gone", now = System.currentTimeMillis())

        val r = RefreshState.runOnce(ctx, "test", all = false)!!
        // Three feeds are fetched, four articles are new, and the one failure is gone.
        assertEquals(listOf(3, 4, 1), listOf(r.feeds, r.fresh, r.failed))
        assertEquals(setOf("Rain in Spain", "Markets calm", "Garden notes", "Dogs and cats"), titles(Scope.All).toSet())
        assertEquals("the server answered 404", store.feed(gone)!!.error)
        // After the failure, gone is backed off and not due now.
        assertFalse(store.due(System.currentTimeMillis(), false).any { it.id == gone })
        // The page of the first item was extracted, and its picture cached.
        val rain = store.article(idOf("Rain in Spain"))!!
        // The page of Rain in Spain was fetched ahead and extracted.
        assertTrue(rain.webUsable)
        assertTrue(rain.webHtml!!.contains("Paragraph 6 of the whole story"))
        assertNotNull(Pictures(ctx, store, Net).cached("https://web.test/p1.png"))

        // The second run offers the stored ETag; the 304 leaves the stored feed as it is.
        store.setFeed(world, ContentValues().apply { put("title", "Renamed") })
        val again = RefreshState.runOnce(ctx, "test", all = false)!!
        // Only two feeds are due now, because gone is still backing off, and the 304 brings
        // nothing fresh and no failure.
        assertEquals(listOf(2, 0, 0), listOf(again.feeds, again.fresh, again.failed))
        assertEquals("Renamed", store.feed(world)!!.title)
        // The stored ETag is the first item of conditional.
        assertEquals(web.pages["/world.rss"]!!.etag, store.conditional(world).first)
    }

    @Test fun mutedWordsKeepArticlesOutOfUnreadLists() {
        // The global word is stored in upper case with blanks around it, yet it still mutes Rain
        // in Spain.
        Settings.put(ctx, "muted", " SPAIN ")
        val (_, blog) = subscribe()
        // The Blog feed's own word mutes Dogs and cats.
        store.setFeed(blog, ContentValues().apply { put("muted", "cats") })
        RefreshState.runOnce(ctx, "test", all = false)
        assertEquals(setOf("Markets calm", "Garden notes"), titles(Scope.All, unreadOnly = true).toSet())
        // The unread count agrees with the list.
        assertEquals(2, store.counts(System.currentTimeMillis()).unread)
    }

    @Test fun searchFindsTitleAndBodyWords() {
        subscribe()
        RefreshState.runOnce(ctx, "test", all = false)
        // Search ignores case.
        assertEquals(listOf("Rain in Spain"), titles(Scope.Search("spain")))
        // steady stock finds Stocks held steady, so word order does not matter and stock matches
        // the start of Stocks.
        assertEquals(listOf("Markets calm"), titles(Scope.Search("steady stock")))
    }

    @Test fun editionIsMadeOnceInSectionsAndTheAlarmAndJobAreArmedAtBoot() {
        subscribe()
        // The refresh also makes the edition, which holds all four articles.
        RefreshState.runOnce(ctx, "test", all = false)
        val editions = Editions(store)
        val e = editions.latest()!!
        assertEquals(4, e.count)
        // Calling makeIfDue again adds no second edition.
        editions.makeIfDue(System.currentTimeMillis(), Settings.editionTime(ctx))
        assertEquals(1, store.db.rawQuery("SELECT COUNT(*) FROM editions", null).use { it.moveToFirst(); it.getInt(0) })
        val sections = editions.sections(e.id)
        // Sections follow feed order: World, then Blog.
        assertEquals(listOf("World", "Blog"), sections.map { it.first })
        assertEquals(store.ids(Scope.InEdition(e.id), false, false, 0), sections.flatMap { it.second })
        // The reading place is stored per edition.
        editions.setPlace(e.id, 3)
        assertEquals(3, editions.place(e.id))

        // The boot broadcast reaches the manifest's receiver: the alarm is set, strictly ahead, and the refresh job.
        ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Idling the main looper lets the boot receiver run.
        shadowOf(Looper.getMainLooper()).idle()
        val now = System.currentTimeMillis()
        val alarm = shadowOf(ctx.getSystemService(AlarmManager::class.java)!!).nextScheduledAlarm!!
        // The alarm is set for the next 390-minute slot after now, the edition time in effect by
        // default.
        assertEquals(editions.next(now, 390), alarm.triggerAtTime)
        assertTrue(alarm.triggerAtTime > now)
        // 4101 is the job id that RefreshJob schedules under, as the next test also checks.
        assertNotNull(ctx.getSystemService(JobScheduler::class.java)!!.getPendingJob(4101))
    }

    @Test fun refreshJobFollowsSettingsAndRefreshes() {
        val js = ctx.getSystemService(JobScheduler::class.java)!!
        RefreshJob.schedule(ctx)
        val job = js.getPendingJob(4101)!!
        // By default the job repeats hourly and needs an unmetered network.
        assertEquals(listOf(60 * 60_000L, JobInfo.NETWORK_TYPE_UNMETERED.toLong()), listOf(job.intervalMillis, job.networkType.toLong()))
        // An interval of 0 cancels the job.
        Settings.put(ctx, "interval", 0)
        RefreshJob.schedule(ctx)
        assertNull(js.getPendingJob(4101))

        subscribe()
        val service = Robolectric.buildService(RefreshJob::class.java).create().get()
        // JobParameters has no public constructor, so it is built by reflection, with the job id
        // set and every other argument null, 0 or false.
        val params = ReflectionHelpers.callConstructor(JobParameters::class.java,
            ClassParameter(android.os.IBinder::class.java, null), ClassParameter(String::class.java, null),
            ClassParameter(Int::class.java, 4101), ClassParameter(android.os.PersistableBundle::class.java, null),
            ClassParameter(android.os.Bundle::class.java, null), ClassParameter(android.content.ClipData::class.java, null),
            ClassParameter(Int::class.java, 0), ClassParameter(Boolean::class.java, false),
            ClassParameter(Boolean::class.java, false), ClassParameter(Boolean::class.java, false),
            ClassParameter(Array<android.net.Uri>::class.java, null), ClassParameter(Array<String>::class.java, null),
            ClassParameter(android.net.Network::class.java, null))
        // true means the job carries on in the background.
        assertTrue(service.onStartJob(params))
        val until = System.currentTimeMillis() + 30_000
        // Polls for up to 30 seconds until the job reports that it has finished.
        while (!shadowOf(service).isJobFinished && System.currentTimeMillis() < until) Thread.sleep(20)
        assertTrue(shadowOf(service).isJobFinished)
        // The job's refresh stored all four articles.
        assertEquals(4, titles(Scope.All).size)
    }

    @Test fun sharedPageIsSavedWithItsText() {
        // What MainActivity does with a shared link.
        val url = "https://web.test/w/1.html"
        // The URL stands as the title until the page is extracted.
        val id = store.save(url, url, System.currentTimeMillis())
        val got = Net.get(url, "", "")
        // Refresher.text turns the fetched response into text for extraction.
        val body = Extract.webpageText(Refresher.text(got), got.url)
        store.putText(id, body.html, body.usable, body.leadImageUrl, System.currentTimeMillis())
        store.setTitle(id, body.title, body.byline)

        // Saving the same URL again returns the same id instead of adding a row.
        assertEquals(id, store.save(url, url, System.currentTimeMillis()))
        assertEquals(listOf("Rain in Spain"), titles(Scope.Saved))
        val a = store.article(id)!!
        assertTrue(a.webUsable && a.webHtml!!.contains("Paragraph 1"))
        assertEquals(1, store.counts(System.currentTimeMillis()).saved)
    }

    @Test fun picturesAreCachedWithThumbnailsAndEvictedToBudget() {
        // No edition, whose pictures would all be spared.
        Settings.put(ctx, "edition", false)
        subscribe()
        RefreshState.runOnce(ctx, "test", all = false)
        val pictures = Pictures(ctx, store, Net)
        val (a, b, c) = listOf("Rain in Spain", "Markets calm", "Garden notes").map(::idOf)
        // Each picture is attached to one article.
        for ((n, id) in listOf(1 to a, 2 to b, 3 to c)) assertTrue(pictures.fetch("https://web.test/p$n.png", id))
        // The thumbnail is at least 20 pixels on its short side, yet smaller than the
        // 64-pixel-wide original.
        val thumb = pictures.thumb("https://web.test/p1.png", 20)!!
        assertTrue(minOf(thumb.width, thumb.height) >= 20 && thumb.width < 64)
        // A picture that is not served is reported as not fetched.
        assertFalse(pictures.fetch("https://web.test/none.png", a))

        // Starred pictures are spared; the others go until the total fits the budget.
        store.setStarred(a, true, System.currentTimeMillis())
        // The budget is exactly the size of A's picture.
        val sizeOfA = store.db.rawQuery("SELECT bytes FROM images WHERE url LIKE '%p1.png'", null).use { it.moveToFirst(); it.getLong(0) }
        // A is starred, so its picture is spared and fills the budget on its own, and B's and C's
        // are evicted.
        pictures.evict(sizeOfA)
        assertNotNull(pictures.cached("https://web.test/p1.png"))
        assertNull(pictures.cached("https://web.test/p2.png"))
        assertNull(pictures.cached("https://web.test/p3.png"))
    }
}
