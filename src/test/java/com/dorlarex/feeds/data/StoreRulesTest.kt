/*
 * Robolectric tests of Store and its companions on a fresh database. They cover fetch backoff,
 * pruning, dirty read and star states and their acknowledgement, the refresh lease, edition slots
 * and sections, account rows and sign-in hosts. Every test begins with Db.resetForTest and a Store
 * over the writable database, and the After hook resets again, so no rows carry over between
 * tests. The helpers feedWith and long write and read rows directly, so assertions check the
 * tables themselves and not only Store's getters.
 */
package com.dorlarex.feeds.data

import android.content.ContentValues
import android.content.Context
import android.webkit.CookieManager
import com.dorlarex.feeds.core.ParsedFeed
import com.dorlarex.feeds.core.ParsedItem
import com.dorlarex.feeds.core.sync.RemoteEntry
import com.dorlarex.feeds.core.sync.RemoteFeed
import com.dorlarex.feeds.core.sync.RemoteStates
import com.dorlarex.feeds.core.sync.Subscriptions
import com.dorlarex.feeds.data.Store.Companion.DAY
import com.dorlarex.feeds.data.Store.Companion.MINUTE
import com.dorlarex.feeds.sync.Fetcher
import com.dorlarex.feeds.sync.Refresher
import com.dorlarex.feeds.sync.SignIns
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Calendar

/** The rules the jobs rest on: backoff, pruning, dirty states, the lease, edition slots, account rows, sign-in hosts. */
@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {
    /**
     * Robolectric's application context, fetched anew on each access.
     */
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var store: Store
    /**
     * A fixed base time, so every expected interval can be written exactly.
     */
    private val t0 = 1_700_000_000_000L

    @Before fun setUp() {
        // The reset has to come before Db.get so that each test opens a new, empty database.
        Db.resetForTest()
        store = Store(Db.get(ctx).writableDatabase)
    }

    @After fun tearDown() = Db.resetForTest()

    /**
     * Only the guid, link, title and html body vary; every other field is empty or null.
     */
    private fun item(guid: String, title: String = guid) =
        ParsedItem(guid, "https://web.test/$guid", "", title, "", null, null, "<p>$title</p>", "", "", emptyList(), emptyList())

    /** A local feed holding [titles] as articles, ingested at [now]; returns their ids in order. */
    private fun feedWith(vararg titles: String, now: Long = t0, feedId: Long = store.addFeed("https://web.test/f.rss", "F", now = now)): List<Long> {
        // The three trailing lambdas are neutral: two return their input unchanged and one always
        // answers false.
        store.ingest(feedId, ParsedFeed("F", "", "", "", "", titles.map { item(it) }, "rss"), "", "", now, { it }, { it }, { false })
        // Ids are looked up by guid, because the titles double as guids here.
        return titles.map { t -> store.db.rawQuery("SELECT id FROM articles WHERE guid = ?", arrayOf(t)).use { it.moveToFirst(); it.getLong(0) } }
    }

    /**
     * Runs a single-value query; the arguments are turned into strings because rawQuery binds only
     * strings.
     */
    private fun long(sql: String, vararg args: Any): Long =
        store.db.rawQuery(sql, args.map { it.toString() }.toTypedArray()).use { it.moveToFirst(); it.getLong(0) }

    @Test fun backoffDoublesFromFifteenMinutesToADayAndSuccessClearsIt() {
        val id = store.addFeed("https://web.test/f.rss", "F", now = t0)
        // Each failure is recorded at the same t0, so next_fetch minus t0 is the delay that
        // failure chose.
        val delays = (0 until 9).map { store.fetched(id, t0, "down"); long("SELECT next_fetch FROM feeds WHERE id = ?", id) - t0 }
        // The delay doubles from 15 minutes to 960; doubling again would give 1920, which is over
        // 1440 minutes (a day), so the delay stays at 1440.
        assertEquals(listOf(15L, 30, 60, 120, 240, 480, 960, 1440, 1440).map { it * MINUTE }, delays)
        assertEquals(9, store.feed(id)!!.fails)
        // A feed is due only once next_fetch is reached: a millisecond before the day has passed,
        // nothing is due. Passing true returns it regardless.
        assertTrue(store.due(t0 + DAY - 1, false).isEmpty())
        assertEquals(listOf(id), store.due(t0 + DAY, false).map { it.id })
        assertEquals(listOf(id), store.due(t0, true).map { it.id })
        // A null error marks success: fails goes back to 0, the error is cleared, and the feed is
        // due again at once.
        store.fetched(id, t0 + 1, null)
        assertEquals(listOf(0, 1), listOf(store.feed(id)!!.fails, store.due(t0, false).size))
        assertEquals("", store.feed(id)!!.error)
        // An unknown feed is left alone.
        store.fetched(999, t0, "down")
    }

    @Test fun pruneDropsTextsAndPictureRefsOfOldReadArticlesOnly() {
        // Four ingested articles, plus one saved page added on the next line.
        val (old, oldStarred, recent, unread) = feedWith("old", "starred", "recent", "unread")
        val saved = store.save("https://web.test/kept", "Kept", t0)
        // Forty days on, old and oldStarred were read long ago, and recent was read a day before
        // now.
        val now = t0 + 40 * DAY
        store.setRead(listOf(old, oldStarred, saved), true, t0)
        store.setStarred(oldStarred, true, t0)
        store.setRead(listOf(recent), true, now - DAY)
        val all = listOf(old, oldStarred, recent, unread, saved)
        for (id in all) {
            store.putText(id, "<p>x</p>", true, "", t0)
            store.db.insert("image_refs", null, ContentValues().apply { put("url", "https://web.test/p.png"); put("article_id", id) })
        }
        // The test expects only old to lose its text and picture refs: the starred, recently read,
        // unread and saved articles are all spared.
        store.prune(now)
        val left = { table: String -> all.filter { long("SELECT COUNT(*) FROM $table WHERE article_id = ?", it) > 0 } }
        assertEquals(all - old, left("texts"))
        assertEquals(all - old, left("image_refs"))
        // The article itself stays.
        assertEquals("old", store.article(old)!!.title)
    }

    @Test fun dirtyStatesArePushedOnceAndWinOverTheServer() {
        val accounts = AccountStore(store.db)
        // A Feedbin account bound to the user me on its API server.
        val acc = accounts.ensureAccount("feedbin", "Feedbin", "https://api.feedbin.com", "me", t0)
        val feed = RemoteFeed("7", "https://a.example/feed.xml", "A", "https://a.example/", listOf("Tech"))
        accounts.applySubscriptions(acc, Subscriptions(listOf(feed), listOf("Tech")), t0)
        val entries = (1..3).map { RemoteEntry("$it", "7", "https://a.example/$it", "E$it", "", t0, "<p>E$it</p>", "", "") }
        accounts.ingest(store, acc, entries, "c1", t0, { it }, { it }, { _, _ -> false })
        // Local ids are found through remote_id, which ingest fills in from the entry ids 1 to 3.
        val (e1, e2, e3) = (1..3).map { long("SELECT id FROM articles WHERE remote_id = ?", it) }

        // Only rows whose state changes are marked dirty.
        store.setRead(listOf(e1, e2), true, t0 + 1)
        // e1 is already read, so this call changes nothing and its stateAt stays t0 + 1, as
        // asserted next.
        store.setRead(listOf(e1), true, t0 + 2)
        assertEquals(listOf(e1, e2), accounts.dirty(acc).map { it.id }.sorted())
        assertEquals(t0 + 1, accounts.dirty(acc).first { it.id == e1 }.stateAt)

        // A change made while the push ran stays dirty.
        val pushed = accounts.dirty(acc)
        store.setRead(listOf(e2), false, t0 + 3)
        // e1 becomes clean, but e2, changed after the snapshot, stays dirty, so acknowledge does
        // not simply clear every dirty row of the account.
        accounts.acknowledge(acc, pushed)
        assertEquals(listOf(e2), accounts.dirty(acc).map { it.id })

        // The server's complete lists win only over clean rows: e2 keeps its local unread state.
        store.setStarred(e3, true, t0 + 4)
        // e3 is starred and then acknowledged, so it is clean again; e2 is then made dirty as
        // read.
        accounts.acknowledge(acc, accounts.dirty(acc).filter { it.id == e3 })
        store.setRead(listOf(e2), true, t0 + 5)
        // The server lists 1 and 2 as unread and nothing as starred. e1 turns unread, e3 turns
        // read and unstarred, and dirty e2 keeps its read state, so two rows change.
        assertEquals(2, accounts.applyStates(acc, RemoteStates(unread = setOf("1", "2"), starred = emptySet())))
        // Each article's state as a read to starred pair.
        val state = { id: Long -> store.article(id)!!.let { it.read to it.starred } }
        assertEquals(listOf(false to false, true to false, true to false), listOf(e1, e2, e3).map(state))
    }

    @Test fun theLeaseIsHeldTenMinutesFromItsLastRenewalAndOnlyItsOwnerFreesIt() {
        // A free lease is taken.
        assertTrue(store.takeRefresh("a", t0))
        // Nine minutes later, a still holds it.
        assertFalse(store.takeRefresh("b", t0 + 9 * MINUTE))
        // Renewing at minute 8 moves the expiry to minute 18.
        store.renewRefresh("a", t0 + 8 * MINUTE)
        // Minute 17 is still within ten minutes of the renewal.
        assertFalse(store.takeRefresh("b", t0 + 17 * MINUTE))
        // b does not own the lease, so this release leaves it held.
        store.releaseRefresh("b")
        assertFalse(store.takeRefresh("b", t0 + 17 * MINUTE))
        // At minute 18 the lease has lapsed, and b takes it.
        assertTrue(store.takeRefresh("b", t0 + 18 * MINUTE))
        // The stale owner can neither renew nor free the new holder's lease.
        store.renewRefresh("a", t0 + 19 * MINUTE)
        store.releaseRefresh("a")
        // The lease is stored in meta as the owner and the time it was taken, separated by a
        // space.
        assertEquals("b ${t0 + 18 * MINUTE}", store.meta("refresh"))

        // A refresh refused the lease touches nothing; the holder's run frees it even when a fetch fails.
        val fails = Refresher(store, Fetcher { _, _, _ -> throw java.io.IOException("offline") }, clock = { t0 + 20 * MINUTE })
        store.addFeed("https://web.test/f.rss", "F", now = t0)
        // run returns null when the lease is refused.
        assertNull(fails.run("c", all = true, aheadTexts = false, mutedWords = emptyList()))
        store.releaseRefresh("b")
        // Once b frees the lease, c's run goes ahead; the feed's fetch fails and is counted in
        // failed.
        assertEquals(1, fails.run("c", all = true, aheadTexts = false, mutedWords = emptyList())!!.failed)
        // A null meta value means the lease is free again.
        assertNull(store.meta("refresh"))
    }

    @Test fun editionSlotsBoundariesAndSections() {
        val editions = Editions(store)
        // Builds a local time at a day offset and a given minute of the day; 390 minutes is 06:30.
        val at = { day: Int, minute: Int -> Calendar.getInstance().apply {
            timeInMillis = t0; add(Calendar.DAY_OF_YEAR, day)
            set(Calendar.HOUR_OF_DAY, minute / 60); set(Calendar.MINUTE, minute % 60); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }.timeInMillis }
        // next is strictly later: at the slot itself it is tomorrow's.
        assertEquals(at(1, 390), editions.next(at(0, 390), 390))
        // One minute before the slot, the next slot is today's.
        assertEquals(at(0, 390), editions.next(at(0, 389), 390))
        // Nothing arrived: no edition, and the slot stays open.
        editions.makeIfDue(at(0, 400), 390)
        assertNull(editions.latest())

        val feed = store.addFeed("https://web.test/f.rss", "F", now = t0)
        // a and b arrive at 06:35, after the 06:30 slot.
        val (a) = feedWith("a", "b", now = at(0, 395), feedId = feed)
        editions.makeIfDue(at(0, 400), 390)
        val first = editions.latest()!!
        // target is the slot time, made is the time of the call, and both articles are counted.
        assertEquals(listOf(at(0, 390), at(0, 400), 2L), listOf(first.target, first.made, first.count.toLong()))
        // The next day's edition holds only what arrived since the first was made.
        val (c) = feedWith("c", now = at(1, 100), feedId = feed)
        // The day-two slot is due at 06:35, and only c has arrived since the first edition was
        // made.
        editions.makeIfDue(at(1, 395), 390)
        val second = editions.latest()!!
        // sections pairs each feed title with its article ids.
        assertEquals(listOf("F" to listOf(c)), editions.sections(second.id))
        // An article muted after the edition was made leaves sections and the list alike.
        store.setFeed(feed, ContentValues().apply { put("muted", "b") })
        // Calling applyMuted with no global words still applies the feed's own muted words to
        // articles already stored.
        store.applyMuted(emptyList())
        assertEquals(listOf(a), editions.sections(first.id).flatMap { it.second })
        // The InEdition scope agrees with sections.
        assertEquals(listOf(a), store.ids(Scope.InEdition(first.id), false, false, 0))
    }

    @Test fun accountRowsAreRenamedReboundAndTheirSubscriptionsFollowTheServer() {
        val accounts = AccountStore(store.db)
        val acc = accounts.ensureAccount("miniflux", "Miniflux", "https://m.test", "me", t0)
        // The same kind, server and user give back the same id, with the name updated.
        assertEquals(acc, accounts.ensureAccount("miniflux", "My Miniflux", "https://m.test", "me", t0))
        assertEquals("My Miniflux", accounts.account("miniflux")!!.name)
        val a = RemoteFeed("1", "https://a.example/feed", "A", "", listOf("Tech"))
        val b = RemoteFeed("2", "https://b.example/feed", "B", "", listOf("News"))
        accounts.applySubscriptions(acc, Subscriptions(listOf(a, b), emptyList()), t0)
        // B moves out of its folder and A leaves: A's row and the empty folder go.
        val changes = accounts.applySubscriptions(acc, Subscriptions(listOf(b.copy(title = "B2", folders = emptyList())), emptyList()), t0)
        assertEquals(SubscriptionChanges(0, 1, 1), changes)
        // A null folderId means the feed has no folder.
        assertEquals(listOf("B2" to null), accounts.feeds(acc).map { it.title to it.folderId })
        assertTrue(accounts.folders(acc).isEmpty())
        // Bound to another user, the old account goes with its feeds.
        val other = accounts.ensureAccount("miniflux", "Miniflux", "https://m.test", "you", t0)
        assertTrue(accounts.feeds(other).isEmpty())
        assertEquals("you", accounts.account("miniflux")!!.user)
        // Only the new account remains.
        assertEquals(listOf(other), accounts.accounts().map { it.id })
    }

    @Test fun signInsMatchHostsWhateverTheirCase() {
        SignIns.add(ctx, "WWW.Example.com")
        assertEquals(setOf("example.com"), SignIns.hosts(ctx))
        CookieManager.getInstance().setCookie("https://example.com/", "sid=1")
        val cookies = SignIns.cookieSource(ctx)
        // The cookie is returned for the stored host, but badexample.com does not match just
        // because it ends in the same letters.
        assertEquals("sid=1", cookies("https://example.com/page"))
        assertNull(cookies("https://badexample.com/page"))
    }
}
