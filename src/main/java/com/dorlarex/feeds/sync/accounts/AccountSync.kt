package com.dorlarex.feeds.sync.accounts

import com.dorlarex.feeds.core.html.Sanitize
import com.dorlarex.feeds.core.sync.NEWEST_ID_FIRST
import com.dorlarex.feeds.core.sync.RemoteEntry
import com.dorlarex.feeds.core.sync.SyncClient
import com.dorlarex.feeds.data.AccountStore
import com.dorlarex.feeds.data.RemoteFeedRow
import com.dorlarex.feeds.data.Store

/**
 * One account, one pass against a remote server: local read/star changes go up, the
 * subscription list comes down, then new entries past the stored cursor (at most `firstMax`
 * per pass), and finally the remote's current read/star sets for state that changed elsewhere.
 *
 * Entries the server returned no content for are recorded in a skip set and held out of
 * later fetches.
 */
class AccountSync(
    private val store: Store,
    private val accounts: AccountStore,
    private val client: SyncClient,
    private val clock: () -> Long = System::currentTimeMillis,
    /** Global muted-words rule list. */
    private val mutedWords: List<String> = emptyList(),
    /** Entries pulled per pass; the cursor carries the rest to later passes. */
    private val firstMax: Int = FIRST_SYNC_MAX,
    /** Starred/unread entries never seen locally that one pass fetches at most. */
    private val missingMax: Int = MISSING_MAX,
) {
    data class Result(
        val pushed: Int,
        val added: Int,
        val updated: Int,
        val removed: Int,
        val fresh: Int,
        val filled: Int,
        val changed: Int,
    )

    /**
     * The full pass with failure recorded in the account's meta: success clears the error
     * and stores the sync time; failure stores the message (at most 200 characters) under
     * the error key. Returns null on failure.
     */
    fun run(accountId: Long): Result? =
        try {
            sync(accountId).also {
                accounts.clearMeta(AccountStore.errorKey(accountId))
                accounts.setMeta(AccountStore.syncedKey(accountId), clock().toString())
            }
        } catch (e: Exception) {
            // A null message falls back to the exception's class name.
            accounts.setMeta(AccountStore.errorKey(accountId), (e.message ?: e.javaClass.simpleName).take(200))
            null
        }

    private fun sync(accountId: Long): Result {
        client.signIn()

        // 1. Push local changes.
        val dirty = accounts.dirty(accountId)
        if (dirty.isNotEmpty()) {
            val known = accounts.knownStarred(accountId)
            // Dirty entries with an empty remote id are not sent, but the acknowledge below covers
            // the whole dirty list.
            val linked = dirty.filter { it.remoteId.isNotEmpty() }
            linked.filter { it.read }.map { it.remoteId }.takeIf { it.isNotEmpty() }?.let { client.setRead(it, true) }
            linked.filter { !it.read }.map { it.remoteId }.takeIf { it.isNotEmpty() }?.let { client.setRead(it, false) }
            // Star changes are found by diffing against what we last knew the server had.
            val starred = linked.filter { it.starred != (known?.contains(it.remoteId) ?: false) }
            starred.filter { it.starred }.map { it.remoteId }.takeIf { it.isNotEmpty() }?.let { client.setStarred(it, true) }
            starred.filter { !it.starred }.map { it.remoteId }.takeIf { it.isNotEmpty() }?.let { client.setStarred(it, false) }
            // This runs only after every push returns, so a failing push leaves the changes dirty
            // for the next pass.
            accounts.acknowledge(accountId, dirty)
        }

        // 2. Subscriptions.
        val feeds = client.subscriptions()
        val diff = accounts.applySubscriptions(accountId, feeds, clock())

        // 3. Entries newer than the cursor.
        val skipped = HashSet(accounts.skipped(accountId))
        // With no stored cursor, an empty string is sent.
        val cursor = accounts.meta(AccountStore.cursorKey(accountId)).orEmpty()
        val page = client.newEntries(cursor, firstMax)
        var fresh = ingest(accountId, page.entries, page.cursor, skipped)

        // 4. Remote entries from the state fetch that are neither stored nor skipped.
        val remote = client.states()
        val knownIds = accounts.remoteIds(accountId)
        val unseen = remote.entries.filter { it.remoteId !in knownIds && it.remoteId !in skipped }
        var filled = ingest(accountId, unseen, null, skipped)

        // 5. Starred/unread items we have never seen, minus what we already hold or have
        //    given up on, capped per pass.
        val ids = if (filled > 0) accounts.remoteIds(accountId) else knownIds
        // Starred ids are chosen first, and unread ids only get the budget they leave, so one pass
        // fetches at most missingMax in total. For example, with 200 and 150 starred gaps, at most
        // 50 unread ids follow, and 200 starred gaps leave none.
        val missingStar = (remote.starred - ids - skipped).sortedWith(NEWEST_ID_FIRST).take(missingMax)
        val missingRead = (remote.unread - ids - skipped - missingStar.toSet())
            .sortedWith(NEWEST_ID_FIRST).take(missingMax - missingStar.size)
        if (missingStar.isNotEmpty()) filled += ingest(accountId, client.entries(missingStar, starred = true), null, skipped, missingStar)
        if (missingRead.isNotEmpty()) filled += ingest(accountId, client.entries(missingRead), null, skipped, missingRead)
        // Keep only skipped ids the remote still marks unread or starred, capped.
        accounts.setSkipped(accountId, skipped.intersect(remote.unread + remote.starred).take(SKIP_MAX))

        // 6. Merge the remote's current state.
        val changed = accounts.applyStates(accountId, remote)
        return Result(dirty.size, diff.added, diff.updated, diff.removed, fresh, filled, changed)
    }

    /**
     * Store a page's entries. Ids in [asked] that the server returned no content for join
     * the skip set so later fetches leave them out. An empty page without a cursor adds
     * every asked id.
     */
    private fun ingest(
        accountId: Long,
        entries: List<RemoteEntry>,
        cursor: String?,
        skipped: MutableSet<String>,
        asked: List<String> = emptyList(),
    ): Int {
        // With no entries and no cursor, every asked id is skipped. Step 4 passes no asked ids, so
        // an empty state fetch adds nothing here.
        if (entries.isEmpty() && cursor == null) {
            skipped += asked
            return 0
        }
        val added = accounts.ingest(
            store, accountId, entries, cursor, clock(),
            { Sanitize.summary(it) }, { Sanitize.plainText(it) }, ::muted, skipped,
        )
        val returned = entries.mapTo(HashSet()) { it.remoteId }
        // Asked ids missing from the reply join the skip set, so the next pass does not request
        // them again.
        skipped += asked.filter { it !in returned }
        return added
    }

    /** The global rule list plus the feed's own `muted` setting (comma-separated). */
    private fun muted(feed: RemoteFeedRow, text: String): Boolean {
        // Splitting an empty setting yields one blank word, which the filter drops. Matching is a
        // case-insensitive substring test, so "cat" also mutes "category".
        val words = (mutedWords + feed.muted.split(','))
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
        if (words.isEmpty()) return false
        val lower = text.lowercase()
        return words.any { it in lower }
    }

    companion object {
        const val FIRST_SYNC_MAX = 1000

        const val MISSING_MAX = 200

        // Upper bound on the stored skip set.
        const val SKIP_MAX = 5000
    }
}
