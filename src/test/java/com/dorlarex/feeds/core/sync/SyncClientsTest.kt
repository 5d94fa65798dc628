/*
 * Runs each sync client against a stub server mounted for its service and reached through
 * AndroidHttp. Every case seeds subscriptions and items first, then checks in order: a rejected
 * sign-in, folders from subscriptions, paged newEntries whose returned cursor feeds the next call,
 * and setRead and setStarred as seen through states and entries. Each call depends on the server
 * state left by the calls before it.
 */
package com.dorlarex.feeds.core.sync

import com.dorlarex.feeds.sync.accounts.AndroidHttp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import stubs.FeedbinStub
import stubs.MinifluxStub
import stubs.NewsBlurStub
import stubs.ReaderStub
import stubs.Stubs

/** Each client against its replacement server, over the app's Http. */
class SyncClientsTest {
    /**
     * A fixed base in epoch milliseconds; items are spaced from it so their order and the expected
     * cursor values can be computed.
     */
    private val t0 = 1_700_000_000_000L

    @Test fun feedbin() {
        val server = FeedbinStub("me@example.com", "secret").also { Stubs.mount(Stubs.FEEDBIN, it) }
        val tech = server.sub("https://a.example/feed.xml", "A", "Tech", "News")
        val other = server.sub("https://b.example/rss", "B")
        // Even indices go to the Tech feed and odd ones to the other. The stub numbers entries
        // from 1, so "Story n" has id n+1.
        repeat(150) { server.item(if (it % 2 == 0) tech else other, "Story $it", t0 + it * 60_000L) }
        assertThrows(AuthException::class.java) { FeedbinClient(AndroidHttp, "me@example.com", "wrong").signIn() }
        val client = FeedbinClient(AndroidHttp, "me@example.com", "secret")
        client.signIn()

        val subs = client.subscriptions()
        assertEquals(listOf("Tech", "News"), subs.folders)
        assertEquals(listOf(listOf("Tech", "News"), emptyList()), subs.feeds.map { it.folders })
        // 150 entries come on two Link pages of 100.
        val first = client.newEntries("", 1000)
        assertEquals(150, first.entries.size)
        // The cursor is the newest entry's time in milliseconds, from step 149.
        assertEquals("${t0 + 149 * 60_000L}", first.cursor)
        server.item(tech, "Later", t0 + 200 * 60_000L)
        // Passing the cursor back returns only the entry added after it.
        assertEquals(listOf("Later"), client.newEntries(first.cursor, 1000).entries.map { it.title })

        client.setRead(listOf("1", "2", "3"), true)
        client.setRead(listOf("2"), false)
        client.setStarred(listOf("4", "5"), true)
        client.setStarred(listOf("4"), false)
        val states = client.states()
        // Ids run from 1 to 151, where 151 is "Later". 1, 2 and 3 are marked read and 2 is marked
        // unread again, which leaves 2 and 4 through 151 unread.
        assertEquals((2L..151L).toSet() - 3L, server.unread)
        assertEquals(states.unread, server.unread.map { "$it" }.toSet())
        assertEquals(setOf("5"), states.starred)
        assertEquals(listOf("Story 4", "Story 6"), client.entries(listOf("5", "7")).map { it.title })
    }

    @Test fun miniflux() {
        val server = MinifluxStub("me", "secret", "key-1").also { Stubs.mount(Stubs.MINIFLUX, it) }
        val tech = server.sub("https://a.example/feed.xml", "A", "Tech")
        server.sub("https://b.example/rss", "B")
        repeat(230) { server.item(tech, "Story $it", t0 + it * 1000L) }
        assertThrows(AuthException::class.java) { MinifluxClient(AndroidHttp, "miniflux.test/", "bad").signIn() }
        // A blank key with a username and password is accepted as another way to sign in.
        MinifluxClient(AndroidHttp, "https://miniflux.test", "", "me", "secret").signIn()
        val client = MinifluxClient(AndroidHttp, "https://miniflux.test/", "key-1")

        val subs = client.subscriptions()
        assertEquals(listOf("Tech"), subs.folders)
        assertEquals(listOf(listOf("Tech"), emptyList()), subs.feeds.map { it.folders })
        // Newest first by offset: 100, 100, then 30 of the 50 asked for.
        val first = client.newEntries("", 250)
        assertEquals(230, first.entries.size)
        // Here the cursor is the highest entry id, not a time.
        assertEquals("230", first.cursor)
        repeat(3) { server.item(tech, "New $it", t0 + 500_000L + it) }
        val next = client.newEntries(first.cursor, 10)
        assertEquals(listOf("New 0", "New 1", "New 2"), next.entries.map { it.title })
        assertEquals("233", next.cursor)

        client.setRead((1..200).map { "$it" }, true)
        client.setRead(listOf("5"), false)
        server.starred.add(7)
        // 7 is starred already: only 8 is toggled.
        client.setStarred(listOf("7", "8"), true)
        assertEquals(setOf(7L, 8L), server.starred)
        client.setStarred(listOf("8", "9"), false)
        val states = client.states()
        // 1 to 200 are read except 5, so 5 and the 33 ids from 201 to 233 remain unread.
        assertEquals(setOf("5") + (201..233).map { "$it" }, states.unread)
        assertEquals(setOf("7"), states.starred)
        // 34 unread entries plus the starred 7 give 35.
        assertEquals(35, states.entries.size)
        // The non-numeric id "x" is skipped, not reported as an error.
        assertEquals(listOf("Story 9"), client.entries(listOf("10", "x")).map { it.title })
    }

    @Test fun newsblur() {
        val server = NewsBlurStub("me", "secret").also { Stubs.mount(Stubs.NEWSBLUR, it) }
        val tech = server.sub("https://a.example/feed.xml", "A", "Tech")
        val other = server.sub("https://b.example/rss", "B")
        val stories = (0 until 15).map { server.item(if (it < 10) tech else other, "Story $it", t0 + it * 1000L) }
        val hashes = stories.map(server::hash)
        assertThrows(AuthException::class.java) { NewsBlurClient(AndroidHttp, "me", "wrong").signIn() }
        val client = NewsBlurClient(AndroidHttp, "me", "secret")
        client.signIn()
        // Kept so a changed session after server.expire() can be detected.
        val session = client.session

        val subs = client.subscriptions()
        assertEquals(listOf("Tech"), subs.folders)
        assertEquals(listOf(listOf("Tech"), emptyList()), subs.feeds.map { it.folders })
        // Three river pages of six.
        val first = client.newEntries("", 100)
        assertEquals(hashes.reversed(), first.entries.map { it.remoteId })
        // The cursor is the newest story's time in whole seconds: t0 plus 14 000 ms, divided by
        // 1000.
        assertEquals("${(t0 + 14_000L) / 1000}", first.cursor)
        server.item(other, "Later", t0 + 60_000L)
        assertEquals(listOf("Later"), client.newEntries(first.cursor, 100).entries.map { it.title })

        server.expire()
        client.setRead(hashes.take(3), true)
        // The expired session forces a new login inside setRead, so the stored session changes.
        assertNotEquals(session, client.session)
        client.setRead(hashes.take(1), false)
        client.setStarred(hashes.slice(4..5), true)
        client.setStarred(hashes.slice(5..5), false)
        val states = client.states()
        // Index 15 is "Later"; only indices 1 and 2 stay read.
        assertEquals((setOf(0) + (3..15)).map { server.hash(server.items[it]) }.toSet(), states.unread)
        assertEquals(setOf(hashes[4]), states.starred)
        // With starred set, only entries that are starred among those asked for come back, so hash
        // 5 is left out.
        assertEquals(listOf("Story 4"), client.entries(hashes.slice(4..5), starred = true).map { it.title })
        assertEquals(listOf("Story 7"), client.entries(hashes.slice(7..7)).map { it.title })
        // A saved session that still works needs no login.
        NewsBlurClient(AndroidHttp, "me", "wrong", client.session).signIn()
    }

    @Test fun googleReader() {
        val server = ReaderStub("me", "secret").also { Stubs.mount(Stubs.READER, it) }
        val tech = server.sub("https://a.example/feed.xml", "A", "Tech")
        server.sub("https://b.example/rss", "B")
        repeat(120) { server.item(tech, "Story $it", t0 + it * 1000L, summary = "Sum $it") }
        assertThrows(AuthException::class.java) { ReaderClient(AndroidHttp, "reader.test", "me", "wrong").signIn() }
        val client = ReaderClient(AndroidHttp, "https://reader.test/", "me", "secret")
        client.signIn()

        val subs = client.subscriptions()
        assertEquals(listOf("Tech"), subs.folders)
        assertEquals(listOf("feed/1" to listOf("Tech"), "feed/2" to emptyList()), subs.feeds.map { it.remoteId to it.folders })
        // A page of 100, then the rest by continuation.
        val first = client.newEntries("", 1000)
        // Ids come newest first, from 120 down to 1.
        assertEquals((120 downTo 1).map { "$it" }, first.entries.map { it.remoteId })
        assertEquals("feed/1", first.entries[0].feedRemoteId)
        // The cursor is again the newest entry's time in seconds.
        assertEquals("${(t0 + 119_000L) / 1000}", first.cursor)

        client.setRead((1..100).map { "$it" }, true)
        client.setStarred(listOf("3", "4"), true)
        val session = client.session
        server.staleTokens()
        // The stale write token is fetched again and the call retried, in the same session.
        client.setRead(listOf("2"), false)
        assertEquals(session, client.session)
        client.setStarred(listOf("4"), false)
        val states = client.states()
        assertEquals(setOf("2") + (101..120).map { "$it" }, states.unread)
        assertEquals(setOf("3"), states.starred)
        val two = client.entries(listOf("3", "117"))
        // Ids 3 and 117 map to stories 2 and 116, since stub ids start at 1.
        assertEquals(listOf("Story 2", "Story 116"), two.map { it.title })
        // Content and summary arrive as separate fields and are not merged.
        assertEquals("<p>Story 2</p>" to "Sum 2", two[0].contentHtml to two[0].summaryHtml)
    }
}
