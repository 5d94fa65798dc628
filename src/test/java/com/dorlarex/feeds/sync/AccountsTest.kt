/*
 * Runs account sync end to end. Each of the four sync services is saved from its sign-in form,
 * synced through RefreshState.runOnce against a stub mounted on its host, made to push local read
 * and star changes, and then signed out. Each read-later service is sent a link, and a second link
 * is refused after a wrong credential is saved. setUp empties Accounts.afterSave so that saving
 * starts no refresh of its own, and tearDown restores it; the database is reset around every test.
 */
package com.dorlarex.feeds.sync

import android.content.Context
import com.dorlarex.feeds.data.AccountStore
import com.dorlarex.feeds.data.Db
import com.dorlarex.feeds.data.Scope
import com.dorlarex.feeds.data.Store
import com.dorlarex.feeds.sync.accounts.Service
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.FeedbinStub
import stubs.InstapaperStub
import stubs.MinifluxStub
import stubs.NewsBlurStub
import stubs.PinboardStub
import stubs.RaindropStub
import stubs.ReaderStub
import stubs.ReadwiseStub
import stubs.Stubs
import stubs.SyncStub
import stubs.WallabagStub

/** Account sync with the four services and sending to the five read-later services, against their replacements. */
@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var store: Store
    private val t0 = 1_700_000_000_000L
    /**
     * Kept so that tearDown can put it back, because Accounts is shared by every test class in the
     * sandbox.
     */
    private val afterSave = Accounts.afterSave

    @Before fun setUp() {
        Db.resetForTest()
        store = Store(Db.get(ctx).writableDatabase)
        // The refresh that saving starts is run here by hand, on this thread.
        Accounts.afterSave = {}
    }

    // The refresh that saving starts is put back for the test classes that share this sandbox.
    @After fun tearDown() {
        Accounts.afterSave = afterSave
        Db.resetForTest()
    }

    /**
     * Unread titles for each scope: the true argument is the unread-only flag, which is why Two,
     * read on the server, is missing below.
     */
    private fun titles(vararg scope: Scope) = scope.map { s ->
        store.rows(store.ids(s, true, false, System.currentTimeMillis())).map { it.title }.toSet()
    }

    /**
     * Takes the first article with that title; titles are unique in these tests.
     */
    private fun idOf(title: String) = store.db.rawQuery("SELECT id FROM articles WHERE title = ?", arrayOf(title))
        .use { it.moveToFirst(); it.getLong(0) }

    @Test fun eachServiceSyncsPushesAndSignsOut() {
        // Each case pairs a service with its stub server and the fields of its sign-in form.
        val cases = listOf(
            Triple(Service.Feedbin, FeedbinStub("me@example.com", "secret"), mapOf("user" to "me@example.com", "password" to "secret")),
            Triple(Service.Miniflux, MinifluxStub("me", "secret", "key-1"), mapOf("server" to "https://miniflux.test/", "token" to "key-1")),
            Triple(Service.NewsBlur, NewsBlurStub("me", "secret"), mapOf("user" to "me", "password" to "secret")),
            Triple(Service.GoogleReader, ReaderStub("me", "secret"), mapOf("server" to "reader.test", "user" to "me", "password" to "secret")),
        )
        // The hosts are listed in the same order as the cases.
        val hosts = listOf(Stubs.FEEDBIN, Stubs.MINIFLUX, Stubs.NEWSBLUR, Stubs.READER)
        for ((i, case) in cases.withIndex()) {
            // Every stub is a SyncStub, so the same setup serves all four.
            val (service, server: SyncStub, form) = case
            Stubs.mount(hosts[i], server)
            // Tech Daily goes in the folder Tech, and Other has no folder.
            val tech = server.sub("https://a.example/feed.xml", "Tech Daily", "Tech")
            val other = server.sub("https://b.example/rss", "Other")
            server.item(tech, "One", t0)
            val two = server.item(other, "Two", t0 + 60_000)
            val three = server.item(tech, "Three", t0 + 120_000)
            // On the server, Two is already read and Three is starred.
            server.unread.remove(two.id)
            server.starred.add(three.id)

            // Saving stores the credentials; nothing syncs until runOnce is called.
            service.save(ctx, form)
            assertTrue(service.name(), service.isSignedIn(ctx))
            // One refresh pulls the subscriptions, the entries and their read and star states.
            RefreshState.runOnce(ctx, "test", all = false)
            assertNull(Accounts.error(store, service.kind))
            val account = AccountStore(store.db).account(service.kind)!!
            assertEquals(setOf("Tech Daily", "Other"), store.feeds().map { it.title }.toSet())
            assertEquals(setOf("Tech"), AccountStore(store.db).folders(account.id).keys)
            assertEquals(listOf(setOf("One", "Three"), setOf("Three")), titles(Scope.All, Scope.Starred))

            // Local changes go up on the next sync.
            store.setRead(listOf(idOf("One")), true, System.currentTimeMillis())
            store.setStarred(idOf("Two"), true, System.currentTimeMillis())
            RefreshState.runOnce(ctx, "test", all = false)
            // The server's unread set now holds only Three, and its starred set holds Two and
            // Three.
            assertEquals(service.name(), setOf(three.id), server.unread)
            assertEquals(service.name(), setOf(two.id, three.id), server.starred)
            // Every pushed change has been acknowledged.
            assertTrue(AccountStore(store.db).dirty(account.id).isEmpty())

            // Signing out removes the account row and its feeds.
            service.signOut(ctx)
            assertFalse(service.isSignedIn(ctx))
            assertNull(AccountStore(store.db).account(service.kind))
            assertTrue(store.feeds().isEmpty())
        }
    }

    /**
     * The service's class name serves as the assertion message.
     */
    private fun Service.name() = javaClass.simpleName

    @Test fun aWrongPasswordFailsTheSyncWithItsReason() {
        val server = FeedbinStub("me@example.com", "secret").also { Stubs.mount(Stubs.FEEDBIN, it) }
        server.item(server.sub("https://a.example/feed.xml", "A"), "One", t0)
        // The wrong password is saved.
        Service.Feedbin.save(ctx, mapOf("user" to "me@example.com", "password" to "wrong"))
        RefreshState.runOnce(ctx, "test", all = false)
        // The error is recorded under the service kind, and no feeds are stored.
        assertNotNull(Accounts.error(store, "feedbin"))
        assertTrue(store.feeds().isEmpty())
    }

    @Test fun readLaterSendsToEachServiceAndRefusesWrongCredentials() {
        val instapaper = InstapaperStub("me", "pw")
        val readwise = ReadwiseStub("tok")
        val pinboard = PinboardStub("me", "tok")
        val raindrop = RaindropStub("tok")
        val wallabag = WallabagStub("cid", "cs", "me", "pw")
        // Each case pairs a service with its form and a lambda that lists the URLs its stub has
        // received.
        val cases = listOf(
            Triple(ReadLater.Instapaper, mapOf("user" to "me", "password" to "pw"), { instapaper.saved.map { it.first } }),
            Triple(ReadLater.Readwise, mapOf("token" to "tok"), { readwise.saved.map { it.first } }),
            Triple(ReadLater.Pinboard, mapOf("token" to "me:tok"), { pinboard.saved.map { it.first } }),
            Triple(ReadLater.Raindrop, mapOf("token" to "tok"), { raindrop.saved.map { it.first } }),
            Triple(ReadLater.Wallabag, mapOf("server" to "wallabag.test/", "client_id" to "cid", "client_secret" to "cs",
                "user" to "me", "password" to "pw"), { wallabag.saved.map { it.first } }),
        )
        Stubs.mount(Stubs.INSTAPAPER, instapaper); Stubs.mount(Stubs.READWISE, readwise); Stubs.mount(Stubs.PINBOARD, pinboard)
        Stubs.mount(Stubs.RAINDROP, raindrop); Stubs.mount(Stubs.WALLABAG, wallabag)
        for ((service, form, saved) in cases) {
            service.save(ctx, form)
            assertTrue(service.title, service.isSignedIn(ctx))
            // send returns true once the service accepts the link.
            assertTrue(service.title, service.send(ctx, "https://web.test/story.html", "A story"))
            assertEquals(service.title, listOf("https://web.test/story.html"), saved())
            // A wrong secret in the last field is refused.
            service.save(ctx, mapOf(form.keys.last() to "wrong"))
            assertFalse(service.title, service.send(ctx, "https://web.test/other.html", "Other"))
            // The refused send adds nothing.
            assertEquals(1, saved().size)
        }
    }
}
