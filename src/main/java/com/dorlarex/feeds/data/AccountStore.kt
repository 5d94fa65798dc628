/*
 * Persists synced-account data in SQLite: account rows, server-backed folders and feeds, ingested
 * remote entries, the queue of locally changed read/starred states, and per-account strings in the
 * meta table. Account lookups feed ensureAccount and deleteAccount, and applySubscriptions
 * reconciles a full server snapshot against the rows returned by feeds and folders. ingest hands
 * grouped entries to Store.ingest and saves the sync cursor in the same transaction. dirty and
 * acknowledge form a push cycle that is keyed by state_at. applyStates pulls server state only
 * into clean rows, and applyStates and acknowledge share the newline-joined known-starred list in
 * meta.
 */
package com.dorlarex.feeds.data

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.dorlarex.feeds.core.ParsedFeed
import com.dorlarex.feeds.core.ParsedItem
import com.dorlarex.feeds.core.sync.RemoteEntry
import com.dorlarex.feeds.core.sync.RemoteStates
import com.dorlarex.feeds.core.sync.Subscriptions

/**
 * Database I/O for synced accounts: account rows, remote-backed
 * folders/feeds, ingestion, and the dirty-state queue.
 */
class AccountStore(val db: SQLiteDatabase) {

    // region accounts

    fun account(kind: String): AccountRow? = db.rawQuery(
        "SELECT * FROM accounts WHERE kind = ? ORDER BY id LIMIT 1", arrayOf(kind)
    ).use { c ->
        val rows = ArrayList<AccountRow>(c.count)
        // LIMIT 1 with ORDER BY id means the list holds at most one row, so this returns the
        // lowest-id account of that kind, or null when none exists.
        while (c.moveToNext()) rows.add(accountOf(c))
        rows.firstOrNull()
    }

    /**
     * Every account except the row whose id equals Db.LOCAL, in id order.
     */
    fun accounts(): List<AccountRow> = db.rawQuery(
        "SELECT * FROM accounts WHERE id != ? ORDER BY id", arrayOf(Db.LOCAL.toString())
    ).use { c ->
        val rows = ArrayList<AccountRow>(c.count)
        while (c.moveToNext()) rows.add(accountOf(c))
        rows
    }

    /**
     * Reads columns by name, so the cursor must already be positioned on a row.
     */
    private fun accountOf(c: Cursor) = AccountRow(
        c.long("id"), c.str("kind"), c.str("name"),
        c.str("server"), c.str("user")
    )

    /**
     * Return the account of [kind] bound to the given server/user, creating it
     * (or replacing a different binding of the same kind) when needed.
     */
    fun ensureAccount(kind: String, name: String, server: String, user: String, now: Long): Long {
        // The lookup, the possible delete and the insert commit or roll back together;
        // deleteAccount's own transaction nests inside this one.
        db.beginTransaction()
        try {
            var acc = account(kind)
            // Example: an existing row of this kind bound to server A, called with server B, is
            // deleted and a new row with a new id is inserted below.
            if (acc != null && (acc.server != server || acc.user != user)) {
                // Re-bound to a different server/user: the old account is dropped.
                deleteAccount(acc.id)
                acc = null
            }
            // A name-only difference is updated in place, so the id stays stable for callers.
            val id = if (acc != null) {
                if (acc.name != name) {
                    db.update("accounts", ContentValues().apply { put("name", name) }, "id = ?", arrayOf(acc.id.toString()))
                }
                acc.id
            } else {
                // insertOrThrow throws on failure; the finally block then ends the transaction
                // unmarked, which rolls back any delete made above.
                db.insertOrThrow("accounts", null, ContentValues().apply {
                    put("kind", kind); put("name", name); put("server", server)
                    put("user", user); put("created", now)
                })
            }
            db.setTransactionSuccessful()
            return id
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Delete an account, its search entries and its meta keys.
     * The default account (id 1) is never deleted.
     */
    fun deleteAccount(id: Long) {
        // Returns silently for Db.LOCAL, so that row and its meta keys stay untouched.
        if (id == Db.LOCAL) return
        db.beginTransaction()
        try {
            // Evict the account's articles from the search index first.
            db.execSQL(
                "DELETE FROM search WHERE docid IN (SELECT a.id FROM articles a JOIN feeds f ON f.id = a.feed_id WHERE f.account_id = ?)",
                arrayOf<Any>(id)
            )
            // The search purge above runs first because its subquery reaches articles through
            // feeds.account_id and must still see those rows.
            db.delete("accounts", "id = ?", arrayOf(id.toString()))
            // Removes every per-account meta key built by the companion functions; keys that were
            // never set are simply no-ops.
            for (k in listOf(cursorKey(id), errorKey(id), starredKey(id), skipKey(id), syncedKey(id))) {
                db.delete("meta", "key = ?", arrayOf(k))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    // endregion
    // region subscriptions

    fun feeds(accountId: Long): List<RemoteFeedRow> = db.rawQuery(
        "SELECT id, remote_id, url, title, site_url, folder_id, muted FROM feeds " +
            "WHERE account_id = ? AND kind = 'feed' ORDER BY id", arrayOf(accountId.toString())
    ).use { c ->
        val rows = ArrayList<RemoteFeedRow>(c.count)
        // Only rows with kind 'feed' are returned; folder_id may be null and is read with
        // longOrNull.
        while (c.moveToNext()) {
            rows.add(
                RemoteFeedRow(
                    c.long("id"), c.str("remote_id"), c.str("url"), c.str("title"),
                    c.str("site_url"), c.longOrNull("folder_id"), c.str("muted")
                )
            )
        }
        rows
    }

    fun folders(accountId: Long): Map<String, Long> = db.rawQuery(
        "SELECT id, name FROM folders WHERE account_id = ?", arrayOf(accountId.toString())
    ).use { c ->
        val pairs = ArrayList<Pair<String, Long>>(c.count)
        // Maps folder name to id; if two rows share a name, toMap keeps the one read last.
        while (c.moveToNext()) pairs.add(c.getString(1) to c.getLong(0))
        pairs.toMap()
    }

    /**
     * Apply a full subscription snapshot from the server: folders and feeds
     * not mentioned are removed.
     */
    fun applySubscriptions(accountId: Long, subs: Subscriptions, now: Long): SubscriptionChanges {
        var added = 0; var changed = 0; var removed = 0
        db.beginTransaction()
        try {
            // The wanted set is the union of declared folders and each feed's first folder,
            // trimmed with blanks dropped. Example: folders [" News "] plus a feed in
            // ["Tech","News"] yields {News, Tech}.
            val wantedFolders = (subs.folders.map { it.trim() }
                .plus(subs.feeds.mapNotNull { it.folders.firstOrNull()?.trim() }))
                .filter { it.isNotEmpty() }.toSet()

            // A mutable copy, so each new folder is visible to later lookups and its position is
            // the map size before insert. Example: with two existing folders, the first new one
            // gets position 2 and the next gets position 3.
            val folderIds = HashMap(folders(accountId))
            for (name in wantedFolders) {
                if (name !in folderIds) {
                    folderIds[name] = db.insertOrThrow("folders", null, ContentValues().apply {
                        put("account_id", accountId); put("name", name); put("position", folderIds.size)
                    })
                }
            }

            val local = feeds(accountId)
            // associateBy keeps the last row for a duplicated remote_id or url.
            val byRemote = local.associateBy { it.remoteId }
            val byUrl = local.associateBy { it.url }
            val kept = HashSet<Long>()
            val seenUrls = HashSet<String>()
            for (f in subs.feeds) {
                // A URL repeated in the snapshot is handled only at its first occurrence.
                if (!seenUrls.add(f.url)) continue
                // Only a feed's first folder counts; a blank or absent name leaves the feed with
                // no folder.
                val folder = f.folders.firstOrNull()?.trim()?.let { folderIds[it] }
                var row = byRemote[f.remoteId]
                if (row == null) {
                    // Adopt a same-account feed by URL (no twin identities even
                    // when the server's remote ids change).
                    val adopt = byUrl[f.url]
                    // The kept check stops one local row from being adopted by two different
                    // server feeds in the same snapshot.
                    if (adopt != null && adopt.id !in kept) row = adopt
                }
                if (row == null) {
                    val id = db.insertWithOnConflict("feeds", null, ContentValues().apply {
                        put("account_id", accountId); put("url", f.url); put("title", f.title)
                        put("site_url", f.siteUrl); put("remote_id", f.remoteId)
                        if (folder != null) put("folder_id", folder)
                        put("added", now)
                    }, SQLiteDatabase.CONFLICT_IGNORE)
                    if (id > 0) {
                        // CONFLICT_IGNORE returns -1 when the row already
                        // exists: don't count it.
                        kept.add(id); added++
                    }
                } else {
                    kept.add(row.id)
                    // The title only counts as a difference when the server sends one. Example:
                    // server title "" against local "Blog" with nothing else differing causes no
                    // update.
                    if (row.remoteId != f.remoteId || row.url != f.url ||
                            (f.title.isNotEmpty() && row.title != f.title) ||
                            row.siteUrl != f.siteUrl || row.folderId != folder
                    ) {
                        db.updateWithOnConflict("feeds", ContentValues().apply {
                            put("remote_id", f.remoteId); put("url", f.url)
                            // Keep the local title when the server has none.
                            if (f.title.isNotEmpty()) put("title", f.title)
                            put("site_url", f.siteUrl)
                            // A feed with no folder in the snapshot has folder_id explicitly
                            // cleared.
                            if (folder != null) put("folder_id", folder) else putNull("folder_id")
                        }, "id = ?", arrayOf(row.id.toString()), SQLiteDatabase.CONFLICT_IGNORE)
                        changed++
                    }
                }
            }
            // Any local feed matched neither by remote id nor by URL adoption is deleted after its
            // search entries, for the same subquery-order reason as in deleteAccount.
            for (f in local) {
                if (f.id in kept) continue
                db.execSQL(
                    "DELETE FROM search WHERE docid IN (SELECT id FROM articles WHERE feed_id = ?)",
                    arrayOf<Any>(f.id)
                )
                db.delete("feeds", "id = ?", arrayOf(f.id.toString()))
                removed++
            }
            // Folders absent from the snapshot are deleted; folders inserted above are always in
            // the wanted set.
            for ((name, id) in folderIds) {
                if (name !in wantedFolders) db.delete("folders", "id = ?", arrayOf(id.toString()))
            }
            db.setTransactionSuccessful()
            return SubscriptionChanges(added, changed, removed)
        } finally {
            db.endTransaction()
        }
    }

    // endregion
    // region articles

    /**
     * Ingest remote entries into their feeds via [Store.ingest]. Entries
     * whose feed is unknown locally are reported via [skipped] and not persisted.
     */
    fun ingest(
        store: Store,
        accountId: Long,
        entries: List<RemoteEntry>,
        cursor: String?,
        now: Long,
        toSummary: (String) -> String,
        toText: (String) -> String,
        isMuted: (RemoteFeedRow, String) -> Boolean,
        skipped: MutableCollection<String>? = null
    ): Int {
        var inserted = 0
        db.beginTransaction()
        try {
            // Entries are matched to local feeds by remote id only, not by URL.
            val byRemote = feeds(accountId).associateBy { it.remoteId }
            // Entries with an empty remote id are dropped silently and are not reported in
            // skipped.
            entries.filter { it.remoteId.isNotEmpty() }.groupBy { it.feedRemoteId }.forEach { (remoteFeedId, batch) ->
                val row = byRemote[remoteFeedId]
                if (row == null) {
                    // A whole batch whose feed has no local row is reported by entry id and not
                    // persisted.
                    skipped?.addAll(batch.map { it.remoteId })
                    return@forEach
                }
                // The parsed feed takes its title and site URL from the local row, and duplicate
                // entry ids within a batch keep only their first entry.
                val parsed = ParsedFeed(
                    row.title, row.siteUrl, "", "", "",
                    batch.distinctBy { it.remoteId }.map(::itemOf), "remote"
                )
                // Adds the count Store.ingest reports; the mute predicate is bound to this feed's
                // row.
                inserted += store.ingest(
                    row.id, parsed, "", "", now,
                    toSummary, toText, { text -> isMuted(row, text) }
                )
                // Copies guid into remote_id for this feed's articles whose remote_id is still
                // empty.
                db.execSQL(
                    "UPDATE articles SET remote_id = guid WHERE feed_id = ? AND remote_id = ''", arrayOf<Any>(row.id)
                )
            }
            // The cursor is written inside the transaction, so it advances only if the ingested
            // rows commit; a null cursor leaves the stored one unchanged.
            if (cursor != null) setMeta(cursorKey(accountId), cursor)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return inserted
    }

    /**
     * Maps entry fields positionally; the entry's remoteId goes in ParsedItem's first slot, and
     * the third and seventh slots are left empty and null.
     */
    private fun itemOf(e: RemoteEntry) = ParsedItem(
        e.remoteId, e.url, "", e.title, e.author,
        e.published, null, e.summaryHtml, e.contentHtml,
        e.imageUrl, emptyList(), emptyList()
    )

    /**
     * Collects every non-empty article remote id across the account's feeds into a hash set.
     */
    fun remoteIds(accountId: Long): Set<String> = db.rawQuery(
        "SELECT a.remote_id FROM articles a JOIN feeds f ON f.id = a.feed_id " +
            "WHERE f.account_id = ? AND a.remote_id != ''", arrayOf(accountId.toString())
    ).use { c ->
        val ids = ArrayList<String>(c.count)
        while (c.moveToNext()) ids.add(c.getString(0))
        ids
    }.toHashSet()

    // endregion
    // region write-back queue

    fun dirty(accountId: Long): List<DirtyState> = db.rawQuery(
        "SELECT a.id, a.remote_id, a.read, a.starred, a.state_at FROM articles a JOIN feeds f ON f.id = a.feed_id\n        WHERE f.account_id = ? AND a.state_dirty = 1",
        arrayOf(accountId.toString())
    ).use { c ->
        val rows = ArrayList<DirtyState>(c.count)
        // Each row carries state_at so that acknowledge can tell whether the row changed again
        // after this read.
        while (c.moveToNext()) {
            rows.add(
                DirtyState(
                    c.getLong(0), c.getString(1), c.getInt(2) != 0, c.getInt(3) != 0,
                    c.getLong(4)
                )
            )
        }
        rows
    }

    /**
     * Mark pushed states clean — only rows still carrying the pushed
     * state_at version (a change made during the push stays dirty) — and
     * mirror the starred ones into the known-starred set.
     */
    fun acknowledge(accountId: Long, pushed: List<DirtyState>) {
        db.beginTransaction()
        try {
            // The update only matches rows whose state_at still equals the pushed value. Example:
            // a row pushed at 100 but re-toggled to 105 during the push stays dirty.
            for (d in pushed) {
                db.execSQL(
                    "UPDATE articles SET state_dirty = 0 WHERE id = ? AND state_at = ? AND state_dirty = 1",
                    arrayOf<Any>(d.id, d.stateAt)
                )
            }
            // Extend (never replace) the known-starred set with the pushed states.
            knownStarred(accountId)?.let { known ->
                val updated = known.toHashSet()
                // Starred ids are added and unstarred ones removed; entries without a remote id
                // are ignored. When no known set exists yet, nothing is written.
                for (d in pushed) {
                    if (d.remoteId.isEmpty()) continue
                    if (d.starred) updated.add(d.remoteId) else updated.remove(d.remoteId)
                }
                // Newline-joined to match the split in knownStarred.
                setMeta(starredKey(accountId), updated.joinToString("\n"))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    // endregion
    // region state mirror (downstream)

    /**
     * Mirror the server's state into the cache (server wins per-article, only
     * for articles without a pending local change). Complete streams
     * (unreadComplete / starredComplete) mean "not in the list ⇒ read/unstarred".
     * Returns the number of articles whose state was updated.
     */
    fun applyStates(accountId: Long, states: RemoteStates): Int {
        // A local snapshot type, so the cursor is closed before any updates run.
        class Row(val id: Long, val remoteId: String, val read: Boolean, val starred: Boolean)

        var changed = 0
        db.beginTransaction()
        try {
            // Only clean rows that have a remote id are read, so pending local changes are never
            // overwritten.
            val articles = db.rawQuery(
                "SELECT a.id, a.remote_id, a.read, a.starred FROM articles a JOIN feeds f ON f.id = a.feed_id\n            WHERE f.account_id = ? AND a.state_dirty = 0 AND a.remote_id != ''",
                arrayOf(accountId.toString())
            ).use { c ->
                val rows = ArrayList<Row>(c.count)
                while (c.moveToNext()) {
                    rows.add(Row(c.getLong(0), c.getString(1), c.getInt(2) != 0, c.getInt(3) != 0))
                }
                rows
            }
            for (a in articles) {
                // Explicit list entries apply in both directions; a complete
                // stream turns absence into the value the server implies.
                var wantRead = when {
                    // Example: with unreadComplete, an id in unread becomes unread and any other
                    // id becomes read; without it, an absent id keeps its current value.
                    a.remoteId in states.unread -> false
                    states.unreadComplete -> true
                    else -> a.read
                }
                var wantStarred = when {
                    a.remoteId in states.starred -> true
                    states.starredComplete -> false
                    else -> a.starred
                }
                if (wantRead != a.read) {
                    // Marking unread also clears read_at, while marking read leaves read_at as it
                    // is.
                    if (wantRead) db.execSQL("UPDATE articles SET read = 1 WHERE id = ?", arrayOf<Any>(a.id))
                    else db.execSQL("UPDATE articles SET read = 0, read_at = NULL WHERE id = ?", arrayOf<Any>(a.id))
                }
                if (wantStarred != a.starred) {
                    db.execSQL("UPDATE articles SET starred = ? WHERE id = ?", arrayOf<Any>(if (wantStarred) 1 else 0, a.id))
                }
                // Counts articles, not fields: an article whose read and starred both change
                // counts once.
                if (wantRead != a.read || wantStarred != a.starred) changed++
            }
            // A complete starred stream becomes the known-starred set.
            if (states.starredComplete) {
                // A complete starred stream replaces the known set wholesale, whereas acknowledge
                // only edits it.
                setMeta(starredKey(accountId), states.starred.joinToString("\n"))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return changed
    }

    /** The starred ids believed to be on the server; null = no full scan known yet. */
    fun knownStarred(accountId: Long): Set<String>? =
        meta(starredKey(accountId))?.split('\n')?.filter { it.isNotEmpty() }?.toHashSet()

    // endregion
    // region account metadata

    fun skipped(accountId: Long): Set<String> = meta(skipKey(accountId))
        ?.split('\n')?.filter { it.isNotEmpty() }?.toHashSet() ?: emptySet()

    /**
     * Overwrites the stored list rather than appending to it.
     */
    fun setSkipped(accountId: Long, ids: Collection<String>) =
        setMeta(skipKey(accountId), ids.joinToString("\n"))

    /**
     * Example: account 7 uses keys such as "account_cursor_7"; deleteAccount removes all five keys
     * for an id.
     */
    companion object {
        fun cursorKey(id: Long) = "account_cursor_$id"
        fun errorKey(id: Long) = "account_error_$id"
        fun starredKey(id: Long) = "account_starred_$id"
        fun skipKey(id: Long) = "account_skip_$id"
        fun syncedKey(id: Long) = "account_synced_$id"
    }

    // endregion
    // region meta

    fun meta(key: String): String? = db.rawQuery(
        "SELECT value FROM meta WHERE key = ?", arrayOf(key)
    ).use { if (it.moveToFirst()) it.getString(0) else null }

    /**
     * CONFLICT_REPLACE replaces any existing row for the key, given a unique constraint on key, so
     * each key holds one value.
     */
    fun setMeta(key: String, value: String) {
        db.insertWithOnConflict("meta", null, ContentValues().apply {
            put("key", key); put("value", value)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Deleting a key that is not present changes nothing.
     */
    fun clearMeta(key: String) {
        db.delete("meta", "key = ?", arrayOf(key))
    }

    // endregion
}
