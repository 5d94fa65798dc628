/*
 * Checks the sync layer's small helpers: Link header paging, JSON quoting and id arrays, base URLs
 * and status checks, Reader id conversion and ordering, and loose field coercion. It also checks
 * the per-sync entry caps against the Feedbin and Reader stubs. Most tests call static helpers
 * directly and share no state. caps mounts each stub on its Stubs host, builds a client over
 * AndroidHttp and asserts on what the stub serves.
 */
package com.dorlarex.feeds.core.sync

import com.dorlarex.feeds.sync.accounts.AndroidHttp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.FeedbinStub
import stubs.ReaderStub
import stubs.Stubs

class SyncRulesTest {

    @Test fun nextLink() {
        // The next link is chosen by its rel, not by its position, so the rel="last" link that
        // follows it is ignored.
        assertEquals("https://x/e?page=2", Web.nextLink("<https://x/e?page=2>; rel=\"next\", <https://x/e?page=9>; rel=\"last\""))
        // Commas inside the URL, the next link listed second, and a rel with several names.
        assertEquals("https://x/n", Web.nextLink("<https://x/l?a=1,2>; rel=\"last\", <https://x/n>; title=\"t\"; rel=\"prev next\""))
        // An unquoted rel with no space after the semicolon is accepted too.
        assertEquals("https://x/n", Web.nextLink("<https://x/n>;rel=next"))
        // A header with no rel next, or no header at all, gives null, meaning there is no further
        // page.
        assertNull(Web.nextLink("<https://x/l>; rel=\"last\""))
        assertNull(Web.nextLink(null))
    }

    @Test fun jsonText() {
        assertEquals("\"a\\\"b\\\\c\\nd\\re\\tf\\u0001\"", Web.quote("a\"b\\c\nd\re\tf\u0001"))
        // Numeric ids are written as bare JSON numbers; all others, the empty one included, are
        // written as quoted strings.
        assertEquals("[12,\"a1\",\"\"]", Web.idArray(listOf("12", "a1", "")))
        // Input that is not JSON raises SyncException with status 0, which sets a parse failure
        // apart from an HTTP status.
        val e = assertThrows(SyncException::class.java) { parseJson("<html>", "X") }
        assertEquals(0, e.status)
    }

    @Test fun baseAndStatus() {
        // Base trims blanks and the trailing slash and adds https when no scheme is given; an
        // explicit http scheme and port are kept, as the next line shows.
        assertEquals("https://rss.example/path", Web.base(" rss.example/path/ "))
        assertEquals("http://10.0.0.2:8080", Web.base("http://10.0.0.2:8080/"))
        // A 2xx response passes check and comes back unchanged.
        assertEquals(204, Web.check(HttpResponse(204, ""), "X").status)
        // A 403 is raised as AuthException, a SyncException subclass, so callers can tell refused
        // credentials from other failures.
        assertTrue(assertThrows(SyncException::class.java) { Web.check(HttpResponse(403, ""), "X") } is AuthException)
        // Any other error status gives a plain SyncException that carries the code.
        val e = assertThrows(SyncException::class.java) { Web.check(HttpResponse(500, ""), "X") }
        assertFalse(e is AuthException)
        assertEquals(500, e.status)
    }

    @Test fun readerIds() {
        // The hex after PREFIX is read as an unsigned 64-bit value, so sixteen f's give
        // 18446744073709551615, the same as the signed "-1" on the next line.
        assertEquals("18446744073709551615", ReaderIds.toShort(ReaderIds.PREFIX + "ffffffffffffffff"))
        assertEquals("18446744073709551615", ReaderIds.toShort("-1"))
        // A suffix that is not hex comes back as is, and a decimal too large for 64 bits is
        // returned unchanged instead of overflowing.
        assertEquals("xyz", ReaderIds.toShort(ReaderIds.PREFIX + "xyz"))
        assertEquals("99999999999999999999", ReaderIds.toShort("99999999999999999999"))
        // toLong writes the number as 16 zero-padded hex digits after PREFIX: 255 becomes
        // 00000000000000ff.
        assertEquals(ReaderIds.PREFIX + "00000000000000ff", ReaderIds.toLong("255"))
        // NEWEST_ID_FIRST compares numeric ids by value, so 10 comes before 9; ids that are not
        // numeric are ordered as text, descending, so a9 comes before a10.
        assertEquals(listOf("10", "9", "8"), listOf("9", "8", "10").sortedWith(NEWEST_ID_FIRST))
        assertEquals(listOf("a9", "a10"), listOf("a10", "a9").sortedWith(NEWEST_ID_FIRST))
    }

    @Test fun fieldShapes() {
        // asText drops a zero fraction from a whole double and gives an empty string for a value
        // that is not a scalar, such as a list.
        assertEquals("42", 42.0.asText())
        assertEquals("1.5", 1.5.asText())
        assertEquals("", listOf(1).asText())
        // asLong trims blanks from strings and truncates doubles toward zero: 3.9 gives 3.
        assertEquals(12L, " 12 ".asLong())
        assertEquals(3L, 3.9.asLong())
    }

    @Test fun caps() {
        // A first sync takes at most max, even from a longer page; a later one passes it.
        val feedbin = FeedbinStub("u", "p").also { Stubs.mount(Stubs.FEEDBIN, it) }
        val feed = feedbin.sub("https://a.example/feed", "A")
        // 130 items one second apart, so S129 is the newest.
        repeat(130) { feedbin.item(feed, "S$it", 1_700_000_000_000L + it * 1000L) }
        // An empty since value marks a first sync, here capped at 120.
        val batch = FeedbinClient(AndroidHttp, "u", "p").newEntries("", 120)
        assertEquals(120, batch.entries.size)
        // Entries come newest first.
        assertEquals("S129", batch.entries[0].title)
        // Since is 99 seconds after the base time, so items 100 to 129 are strictly newer, 30 in
        // all, and the max of 5 does not cut a later sync.
        assertEquals(30, FeedbinClient(AndroidHttp, "u", "p").newEntries("${1_700_000_099_000L}", 5).entries.size)
        // Reader: only what was asked for on a first sync, and the default label names no folder.
        val reader = ReaderStub("u", "p").also { Stubs.mount(Stubs.READER, it) }
        // The feed carries two labels, but only Work comes back as a folder.
        val sub = reader.sub("https://b.example/feed", "B", "Uncategorized", "Work")
        // Empty content with a summary sets up the check at the end.
        repeat(5) { reader.item(sub, "R$it", 1_700_000_000_000L + it * 1000L, content = "", summary = "only") }
        val client = ReaderClient(AndroidHttp, "reader.test", "u", "p")
        assertEquals(listOf("Work"), client.subscriptions().feeds[0].folders)
        val items = client.newEntries("", 3).entries
        // A cap of 3 keeps the three newest of the five items.
        assertEquals(listOf("R4", "R3", "R2"), items.map { it.title })
        // Without content the summary is the html, kept once.
        assertEquals("only" to "", items[0].contentHtml to items[0].summaryHtml)
    }
}
