/*
 * Keeps the feed reader's state in SQLite tables for folders, feeds, articles with a full-text
 * search table, extracted page texts, image references and a meta key/value table. Refresh work
 * goes through due to pick feeds and conditional for their validators; ingest stores a successful
 * fetch, and fetched records a plain result or a failure with backoff. textsWanted, putText and
 * picturesWanted list and store follow-up downloads. Article lists take two steps: ids turns a
 * Scope into ordered article ids, then rows loads a batch of them. The meta table holds shared
 * state: the article sequence counter used by both ingest and save, and the refresh lock that is
 * taken, renewed and released by owner tag.
 */
package com.dorlarex.feeds.data

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.dorlarex.feeds.core.ParsedFeed
import java.net.URI
import java.util.Calendar

// Reads and writes the feed database through raw framework SQLite queries.
class Store(val db: SQLiteDatabase) {

    // ---- Folders ------------------------------------------------------------

    fun folders(): List<Folder> = db.rawQuery(
        "SELECT id, name, position FROM folders ORDER BY position, name COLLATE NOCASE", null
    ).use { c ->
        ArrayList<Folder>(c.count).apply {
            // Columns are read by name through cursor helpers. position sorts first, and the name
            // breaks ties case-insensitively.
            while (c.moveToNext()) add(Folder(c.long("id"), c.str("name"), c.int("position")))
        }
    }

    /**
     * Looks the name up only among folders of the Db.LOCAL account and returns the first match, so
     * two calls with the same name yield one folder. Names must match exactly, with no case
     * folding.
     */
    fun folderId(name: String): Long {
        db.rawQuery("SELECT id FROM folders WHERE account_id = ? AND name = ?",
            arrayOf(Db.LOCAL.toString(), name)).use { if (it.moveToFirst()) it.getLong(0) else null }
            ?.let { return it }
        // A new folder goes after the others, because its position is the current count of all
        // folders (3 when three exist). insert returns the new row id, or -1 if SQLite rejects the
        // row.
        return db.insert("folders", null, ContentValues().apply {
            put("account_id", Db.LOCAL)
            put("name", name)
            put("position", folders().size)
        })
    }

    fun renameFolder(id: Long, name: String) {
        db.update("folders", ContentValues().apply { put("name", name) }, "id = ?", arrayOf(id.toString()))
    }

    fun deleteFolder(id: Long) {
        db.delete("folders", "id = ?", arrayOf(id.toString()))
    }

    // ---- Feeds --------------------------------------------------------------

    fun feeds(): List<Feed> = db.rawQuery("""
        SELECT f.*, (SELECT COUNT(*) FROM articles a WHERE a.feed_id = f.id AND a.read = 0 AND a.muted = 0) AS unread
        FROM feeds f WHERE f.kind = 'feed' ORDER BY (CASE WHEN f.custom_title != '' THEN f.custom_title ELSE f.title END) COLLATE NOCASE
    """, null).use { c ->
        ArrayList<Feed>(c.count).apply { while (c.moveToNext()) add(c.feed()) }
    }

    /**
     * Uses the same unread subquery as feeds but has no kind filter, so saved feeds can be loaded
     * by id too. Returns null when no row has that id.
     */
    fun feed(id: Long): Feed? = db.rawQuery("""
        SELECT f.*, (SELECT COUNT(*) FROM articles a WHERE a.feed_id = f.id AND a.read = 0 AND a.muted = 0) AS unread
        FROM feeds f WHERE f.id = ?
    """, arrayOf(id.toString())).use { c ->
        ArrayList<Feed>(c.count).apply { while (c.moveToNext()) add(c.feed()) }
    }.firstOrNull()

    /**
     * The display title falls back from custom_title to title to the URL, so an untitled feed
     * shows its address. folder_id may be null, and the integer summary_only becomes a Boolean.
     */
    private fun Cursor.feed(): Feed = Feed(
        id = long("id"), kind = str("kind"), url = str("url"),
        title = str("custom_title").ifEmpty { str("title") }.ifEmpty { str("url") },
        siteUrl = str("site_url"), iconUrl = str("icon_url"),
        folderId = longOrNull("folder_id"), display = str("display"), layout = str("layout"),
        muted = str("muted"), lastOk = long("last_ok"), error = str("error"),
        fails = int("fails"), summaryOnly = int("summary_only") != 0, unread = int("unread"),
    )

    // Idempotent: returns the existing id if the URL is already followed.
    fun addFeed(url: String, title: String, siteUrl: String = "", folderId: Long? = null, now: Long): Long {
        // Matches on the exact URL string within Db.LOCAL, so two URLs that differ only in case or
        // a trailing slash count as different feeds.
        db.rawQuery("SELECT id FROM feeds WHERE account_id = ? AND url = ?",
            arrayOf(Db.LOCAL.toString(), url)).use { if (it.moveToFirst()) it.getLong(0) else null }
            ?.let { return it }
        return db.insert("feeds", null, ContentValues().apply {
            put("account_id", Db.LOCAL)
            put("url", url)
            put("title", title)
            put("site_url", siteUrl)
            // With no folder the column is left out of the insert and takes its schema default.
            if (folderId != null) put("folder_id", folderId)
            put("added", now)
        })
    }

    /**
     * Writes whatever columns the caller supplies. Nothing is checked here.
     */
    fun setFeed(id: Long, values: ContentValues) {
        db.update("feeds", values, "id = ?", arrayOf(id.toString()))
    }

    /**
     * The kind filter means this call never removes the saved-articles feed.
     */
    fun unsubscribe(id: Long) {
        db.delete("feeds", "id = ? AND kind = 'feed'", arrayOf(id.toString()))
    }

    /**
     * Reads the first row without checking moveToFirst, so a feeds row of kind 'saved' must exist
     * before this is called.
     */
    fun savedFeedId(): Long = db.rawQuery("SELECT id FROM feeds WHERE kind = 'saved' LIMIT 1", null).use {
        it.moveToFirst(); it.getLong(0)
    }

    // ---- Counts -------------------------------------------------------------

    data class Counts(
        val unread: Int, val today: Int, val starred: Int, val saved: Int,
        val byFolder: Map<Long, Int>,
    )

    /**
     * Returns the first column of the first row. The vararg args bind to the ? placeholders in
     * order.
     */
    private fun countOne(sql: String, vararg args: String): Int =
        db.rawQuery(sql, args).use { it.moveToFirst(); it.getInt(0) }

    /**
     * Each count keeps its own rule. unread and today leave out read and muted articles and count
     * only kind 'feed'. starred counts every starred article, whatever its read state or feed
     * kind. saved counts unread saved articles without checking muted.
     */
    fun counts(now: Long): Counts {
        val byFolder = HashMap<Long, Int>()
        // Only folders with at least one unread, unmuted article get an entry, so a missing key
        // means zero. Articles in feeds with no folder are left out.
        db.rawQuery("""
            SELECT f.folder_id, COUNT(*) FROM articles a JOIN feeds f ON f.id = a.feed_id
            WHERE a.read = 0 AND a.muted = 0 AND f.folder_id IS NOT NULL GROUP BY f.folder_id
        """, null).use { while (it.moveToNext()) byFolder[it.getLong(0)] = it.getInt(1) }
        // today compares against local midnight from startOfDay. It uses ingested when an article
        // has no published time.
        return Counts(
            unread = countOne("SELECT COUNT(*) FROM articles a JOIN feeds f ON f.id = a.feed_id WHERE a.read = 0 AND a.muted = 0 AND f.kind = 'feed'"),
            today = countOne(
                "SELECT COUNT(*) FROM articles a JOIN feeds f ON f.id = a.feed_id WHERE a.read = 0 AND a.muted = 0 AND f.kind = 'feed' AND COALESCE(a.published, a.ingested) >= CAST(? AS INTEGER)",
                startOfDay(now).toString(),
            ),
            starred = countOne("SELECT COUNT(*) FROM articles WHERE starred = 1"),
            saved = countOne("SELECT COUNT(*) FROM articles a JOIN feeds f ON f.id = a.feed_id WHERE f.kind = 'saved' AND a.read = 0"),
            byFolder = byFolder,
        )
    }

    // ---- The article list ---------------------------------------------------

    fun ids(scope: Scope, unreadOnly: Boolean, oldestFirst: Boolean, now: Long): List<Long> {
        val (where, args) = whereOf(scope, unreadOnly, now)
        // Recent lists articles by when they were read, newest first, and editions keep their
        // stored item order. Every other scope sorts by published time, or by ingest time when
        // published is null, and a.id breaks ties so equal times still give a stable order.
        val order = when {
            scope is Scope.Recent -> "a.read_at DESC"
            scope is Scope.InEdition -> "e.position"
            else -> "COALESCE(a.published, a.ingested) ${if (oldestFirst) "ASC" else "DESC"}, a.id"
        }
        // Only edition scopes add this join. It both limits the list to the edition's items and
        // supplies the e.position used for ordering. The edition id is written into the SQL text,
        // not bound.
        val join = if (scope is Scope.InEdition)
            "JOIN edition_items e ON e.article_id = a.id AND e.edition_id = ${scope.id}" else ""
        // The feeds join is always present because several where clauses test f.kind or
        // f.folder_id.
        return db.rawQuery("SELECT a.id FROM articles a JOIN feeds f ON f.id = a.feed_id $join WHERE $where ORDER BY $order", args).use {
            ArrayList<Long>(it.count).also { list -> while (it.moveToNext()) list.add(it.getLong(0)) }
        }
    }

    /**
     * Builds the WHERE text and its arguments side by side. Each ? added to clauses gets its value
     * appended to args in the same order, and rawQuery binds them in that order.
     */
    private fun whereOf(scope: Scope, unreadOnly: Boolean, now: Long): Pair<String, Array<String>> {
        val clauses = mutableListOf<String>()
        val args = mutableListOf<String>()
        // Muted articles are hidden from every scope, starred and search included.
        clauses += "a.muted = 0"
        // All and Today leave out saved articles through f.kind, and Starred spans every feed.
        // Recent keeps read articles whose read_at is within the last seven days, meaning now
        // minus 7 * DAY. Search keeps docids the full-text table matches for the ftsQuery form of
        // the text. InEdition adds nothing here because its join already filters.
        when (scope) {
            is Scope.All -> clauses += "f.kind = 'feed'"
            is Scope.Today -> { clauses += "f.kind = 'feed'"; clauses += "COALESCE(a.published, a.ingested) >= CAST(? AS INTEGER)"; args += startOfDay(now).toString() }
            is Scope.Starred -> clauses += "a.starred = 1"
            is Scope.Saved -> clauses += "f.kind = 'saved'"
            is Scope.Recent -> { clauses += "a.read = 1"; clauses += "a.read_at IS NOT NULL"; clauses += "a.read_at >= CAST(? AS INTEGER)"; args += (now - 7 * DAY).toString() }
            is Scope.InFolder -> { clauses += "f.folder_id = ?"; args += scope.id.toString() }
            is Scope.InFeed -> { clauses += "a.feed_id = ?"; args += scope.id.toString() }
            is Scope.Search -> { clauses += "a.id IN (SELECT docid FROM search WHERE search MATCH ?)"; args += ftsQuery(scope.query) }
            is Scope.InEdition -> {}
        }
        // Recent asks for read articles, so adding read = 0 would always empty it. Starred and
        // Search ignore unreadOnly and include read articles.
        if (unreadOnly && scope !is Scope.Recent && scope !is Scope.Starred && scope !is Scope.Search) clauses += "a.read = 0"
        return clauses.joinToString(" AND ") to args.toTypedArray()
    }

    /**
     * Counts how many of the given ids were published since local midnight, using ingested when
     * published is null. An empty list returns 0 without a query, since IN () is not valid SQL.
     */
    fun startOfDayCount(ids: List<Long>, now: Long): Int {
        if (ids.isEmpty()) return 0
        return db.rawQuery(
            "SELECT COUNT(*) FROM articles WHERE id IN (${ids.joinToString(",")}) AND COALESCE(published, ingested) >= CAST(? AS INTEGER)",
            arrayOf(startOfDay(now).toString()),
        ).use { it.moveToFirst(); it.getInt(0) }
    }

    // Hydrates rows for a batch of ids, in the order given.
    fun rows(ids: List<Long>): List<ArticleRow> {
        // The empty check also avoids building an IN () clause.
        if (ids.isEmpty()) return emptyList()
        // The IN query promises no row order, so rows are keyed by id here and put back in order
        // below.
        val out = db.rawQuery("""
            SELECT a.id, a.feed_id, a.title, a.author, a.published, a.summary, a.image_url, a.read, a.starred, a.url,
            CASE WHEN f.custom_title != '' THEN f.custom_title ELSE f.title END AS feed_title
            FROM articles a JOIN feeds f ON f.id = a.feed_id WHERE a.id IN (${ids.joinToString(",")})
        """, null).use { c ->
            ArrayList<ArticleRow>(c.count).apply {
                while (c.moveToNext()) add(ArticleRow(
                    c.long("id"), c.long("feed_id"), c.str("feed_title"),
                    c.str("title"), c.str("author"), c.longOrNull("published"),
                    c.str("summary"), c.str("image_url"),
                    c.int("read") != 0, c.int("starred") != 0, c.str("url"),
                ))
            }
        }.associateBy { it.id }
        // Walks the requested ids to restore their order. Ids with no row are dropped rather than
        // causing a failure.
        return ids.mapNotNull { out[it] }
    }

    /**
     * The texts join is a LEFT JOIN, so an article without extracted text still loads, with
     * webHtml null and webUsable false. Returns null for an unknown id.
     */
    fun article(id: Long): Article? = db.rawQuery("""
        SELECT a.*, f.display, CASE WHEN f.custom_title != '' THEN f.custom_title ELSE f.title END AS feed_title,
        t.html AS web_html, t.usable AS web_usable FROM articles a JOIN feeds f ON f.id = a.feed_id LEFT JOIN texts t ON t.article_id = a.id WHERE a.id = ?
    """, arrayOf(id.toString())).use { c ->
        ArrayList<Article>(c.count).apply {
            // feed_title is the custom title when one is set, otherwise the feed's own. read and
            // starred are stored as integers and turned into Booleans.
            while (c.moveToNext()) add(Article(
                id = c.long("id"), feedId = c.long("feed_id"), feedTitle = c.str("feed_title"),
                feedDisplay = c.str("display"), url = c.str("url"), externalUrl = c.str("external_url"),
                title = c.str("title"), author = c.str("author"),
                published = c.longOrNull("published"), summary = c.str("summary"),
                content = c.str("content"), imageUrl = c.str("image_url"),
                read = c.int("read") != 0, starred = c.int("starred") != 0,
                webHtml = c.getColumnIndexOrThrow("web_html").let { i -> if (c.isNull(i)) null else c.getString(i) },
                webUsable = !c.isNull(c.getColumnIndexOrThrow("web_usable")) && c.getInt(c.getColumnIndexOrThrow("web_usable")) != 0,
            ))
        }
    }.firstOrNull()

    // ---- State changes ------------------------------------------------------

    // Bulk read/unread in chunks of 500 ids. Only rows whose state changes are
    // touched, and those are flagged dirty.
    fun setRead(ids: Collection<Long>, read: Boolean, now: Long) {
        // All chunks commit together or not at all.
        db.beginTransaction()
        try {
            // Each chunk limits the IN list written into the SQL. For example, 1,200 ids run three
            // UPDATEs of 500, 500 and 200.
            for (chunk in ids.chunked(500)) {
                // The trailing read != ? skips rows already in the target state, so their read_at
                // and state_at keep their old values. Marking unread sets read_at to null.
                db.execSQL(
                    "UPDATE articles SET read = ?, read_at = ?, state_at = ?, state_dirty = 1 " +
                    "WHERE id IN (${chunk.joinToString(",")}) AND read != ?",
                    arrayOf(if (read) 1 else 0, if (read) now else null, now, if (read) 1 else 0),
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Unlike setRead, this writes and flags the row as dirty even when the star state already
     * matches.
     */
    fun setStarred(id: Long, starred: Boolean, now: Long) {
        db.execSQL("UPDATE articles SET starred = ?, state_at = ?, state_dirty = 1 WHERE id = ?",
            arrayOf(if (starred) 1 else 0, now, id))
    }

    // Marks a whole scope read, optionally only the part older than a time bound.
    fun markOlderRead(scope: Scope, olderThan: Long, now: Long): Int {
        // Gathers the scope's unread ids first. The time bound then narrows them.
        val ids = ids(scope, unreadOnly = true, oldestFirst = false, now = now)
        // Long.MAX_VALUE means no bound and skips the query. An empty id list becomes 0 so the IN
        // clause stays valid. Otherwise only rows whose published time (ingested if null) is
        // strictly earlier than olderThan survive.
        val filtered = if (olderThan == Long.MAX_VALUE) ids else db.rawQuery(
            "SELECT id FROM articles WHERE id IN (${ids.joinToString(",").ifEmpty { "0" }}) AND COALESCE(published, ingested) < CAST(? AS INTEGER)",
            arrayOf(olderThan.toString()),
        ).use { ArrayList<Long>(it.count).also { l -> while (it.moveToNext()) l.add(it.getLong(0)) } }
        // The returned count is the number of candidates passed to setRead. All of them were
        // unread when queried.
        setRead(filtered, true, now)
        return filtered.size
    }

    // ---- Ingest -------------------------------------------------------------

    // Writes one fetched feed: new items are inserted, revised ones rewritten.
    // Returns the number of new articles.
    fun ingest(feedId: Long, parsed: ParsedFeed, etag: String, lastModified: String, now: Long,
               toSummary: (String) -> String, toText: (String) -> String, isMuted: (String) -> Boolean): Int {
        var added = 0
        db.beginTransaction()
        try {
            // seq starts one past the last number handed out and rises by one per inserted
            // article. setSeq stores the final value below.
            var seq = nextSeq(db)
            for (item in parsed.items) {
                // The summary prefers the item's summary HTML and falls back to its content.
                // content, set below, prefers the reverse, so either field alone fills both.
                val summary = toSummary(item.summaryHtml.ifEmpty { item.contentHtml })

                // Re-fetched items keep their id; only revised content is rewritten.
                val existing = db.rawQuery(
                    "SELECT id, title, content FROM articles WHERE feed_id = ? AND guid = ?",
                    arrayOf(feedId.toString(), item.id),
                ).use { if (it.moveToFirst()) Triple(it.getLong(0), it.getString(1), it.getString(2)) else null }

                val content = item.contentHtml.ifEmpty { item.summaryHtml }
                // These columns are shared by inserts and updates. feed_id, guid, ingested, seq
                // and muted are added only for new rows, so a revised article keeps its first
                // ingest time, its order number and its muted flag.
                val values = ContentValues().apply {
                    put("url", item.url); put("external_url", item.externalUrl)
                    put("title", item.title); put("author", item.author)
                    put("published", item.published)
                    put("updated", item.updated); put("summary", summary)
                    put("content", content); put("image_url", item.imageUrl)
                }
                if (existing == null) {
                    values.put("feed_id", feedId); values.put("guid", item.id)
                    values.put("ingested", now); values.put("seq", seq)
                    // Mute words are checked once here, on insert, against the title and summary
                    // joined by a newline. applyMuted re-checks articles later.
                    values.put("muted", if (isMuted(item.title + "\n" + summary)) 1 else 0)
                    val id = db.insertOrThrow("articles", null, values)
                    // The search row reuses the article id as docid and indexes the result of
                    // toText on the content.
                    db.insertWithOnConflict("search", null, ContentValues().apply {
                        put("docid", id); put("title", item.title); put("author", item.author)
                        put("body", toText(content))
                    }, SQLiteDatabase.CONFLICT_REPLACE)
                    // seq advances only for inserted rows, so updates use up no numbers.
                    seq++; added++
                } else {
                    val (id, oldTitle, oldContent) = existing
                    // If the title and content are unchanged, both the article update and the
                    // search update are skipped, even when other fields such as the author or
                    // image URL differ.
                    if (oldTitle == item.title && oldContent == content) continue
                    db.update("articles", values, "id = ?", arrayOf(id.toString()))
                    db.update("search", ContentValues().apply {
                        put("title", item.title); put("author", item.author); put("body", toText(content))
                    }, "docid = ?", arrayOf(id.toString()))
                }
            }
            // setSeq stores seq - 1, the last number actually used. With no inserts, that is the
            // value read at the start, so the counter is rewritten unchanged.
            setSeq(db, seq)

            // Decide how this feed should be read, from what it actually sends.
            val thin = parsed.items.count { looksSummaryOnly(it.contentHtml.ifEmpty { it.summaryHtml }) }

            // An empty title, site URL or icon URL from the feed never overwrites the stored
            // value. The validators, success times and error state are always reset.
            val values = ContentValues().apply {
                if (parsed.title.isNotEmpty()) put("title", parsed.title)
                if (parsed.siteUrl.isNotEmpty()) put("site_url", parsed.siteUrl)
                if (parsed.iconUrl.isNotEmpty()) put("icon_url", parsed.iconUrl)
                put("etag", etag); put("last_modified", lastModified)
                put("last_fetch", now); put("last_ok", now)
                put("error", ""); put("fails", 0)
                // The feed is marked summary-only when strictly more than half its items look
                // thin. With 10 items, 6 thin gives 12 > 10, but 5 thin gives 10, which is not
                // more. An empty item list gives 0.
                put("summary_only", if (thin * 2 > parsed.items.size) 1 else 0)
            }
            // Running this inside the same transaction ties the feed's new state to the articles
            // written above.
            db.update("feeds", values, "id = ?", arrayOf(feedId.toString()))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // The count is returned after the commit. If anything threw, the transaction rolls back
        // and the exception leaves without a count.
        return added
    }

    // A failure pushes the next attempt out with exponential backoff, from
    // fifteen minutes up to a day.
    fun fetched(feedId: Long, now: Long, error: String?) {
        // Success sets fails and next_fetch back to 0. With fails at 0, due treats the feed as
        // ready again.
        if (error == null) {
            db.execSQL("UPDATE feeds SET last_fetch = ?, last_ok = ?, error = '', fails = 0, next_fetch = 0 WHERE id = ?",
                arrayOf(now, now, feedId))
            return
        }
        // The return inside use leaves fetched itself, so an unknown feed id records nothing.
        val fails = db.rawQuery("SELECT fails FROM feeds WHERE id = ?", arrayOf(feedId.toString())).use {
            if (it.moveToFirst()) it.getInt(0) else return
        }
        // The delay doubles with each earlier failure, and the shift stops at 7. 0 fails gives 15
        // minutes, 3 gives 120 minutes and 6 gives 16 hours. 7 or more would give 32 hours, which
        // is held to the 24-hour DAY.
        val backoff = minOf(DAY, 15 * MINUTE * (1L shl minOf(fails, 7)))
        // fails is the count before this failure, so the stored value is one higher.
        db.execSQL("UPDATE feeds SET last_fetch = ?, error = ?, fails = ?, next_fetch = ? WHERE id = ?",
            arrayOf(now, error, fails + 1, now + backoff, feedId))
    }

    /**
     * A feed is due when all is set, when it has no recorded failures, or when its backoff time
     * has passed. Only Db.LOCAL feeds of kind 'feed' are considered, since feeds() filters by
     * kind.
     */
    fun due(now: Long, all: Boolean): List<Feed> {
        val ids = db.rawQuery("SELECT id FROM feeds WHERE account_id = ?", arrayOf(Db.LOCAL.toString())).use {
            ArrayList<Long>(it.count).also { l -> while (it.moveToNext()) l.add(it.getLong(0)) }
        }.toHashSet()
        // nextFetch runs one extra query for each feed that has failures.
        return feeds().filter { it.id in ids && (all || it.fails == 0 || nextFetch(it.id) <= now) }
    }

    /**
     * A feed that is gone by the time of the lookup gets Long.MAX_VALUE, which never counts as
     * due.
     */
    private fun nextFetch(id: Long): Long = db.rawQuery("SELECT next_fetch FROM feeds WHERE id = ?", arrayOf(id.toString())).use {
        if (it.moveToFirst()) it.getLong(0) else Long.MAX_VALUE
    }

    // The validators a feed last sent, to be offered back on the next fetch.
    fun conditional(id: Long): Pair<String, String> = db.rawQuery(
        "SELECT etag, last_modified FROM feeds WHERE id = ?", arrayOf(id.toString())
    ).use { if (it.moveToFirst()) it.getString(0) to it.getString(1) else "" to "" }

    /**
     * True when a feeds row with that id is present, whatever its kind or account.
     */
    fun exists(feedId: Long): Boolean =
        db.rawQuery("SELECT 1 FROM feeds WHERE id = ?", arrayOf(feedId.toString())).use { it.moveToFirst() }

    // ---- Saved --------------------------------------------------------------

    // Saves a URL as a kept article and returns its id. Idempotent on the URL.
    fun save(url: String, title: String, now: Long): Long {
        // The lookup, counter bump and inserts form one unit, so a failure leaves neither a
        // half-made article nor a used-up sequence number.
        db.beginTransaction()
        try {
            // run lets return@run hand back an existing id and still reach
            // setTransactionSuccessful and the commit.
            val result = run {
                val feedId = savedFeedId()
                // Saved articles use the URL itself as guid. That is what makes a second save of
                // the same URL return the first id.
                db.rawQuery("SELECT id FROM articles WHERE feed_id = ? AND guid = ?", arrayOf(feedId.toString(), url)).use {
                    if (it.moveToFirst()) it.getLong(0) else null
                }?.let { return@run it }
                // This is the same counter ingest uses. The stored value is the last number used,
                // so this takes the next one and writes it back at once.
                val seq = db.rawQuery("SELECT value FROM meta WHERE key = 'seq'", null).use {
                    if (it.moveToFirst()) it.getString(0).toLong() else 0L
                } + 1
                db.insertWithOnConflict("meta", null, ContentValues().apply { put("key", "seq"); put("value", seq.toString()) },
                    SQLiteDatabase.CONFLICT_REPLACE)
                // published and ingested are both set to now, so the article sorts by the time it
                // was saved.
                val id = db.insertOrThrow("articles", null, ContentValues().apply {
                    put("feed_id", feedId); put("guid", url); put("url", url)
                    put("title", title); put("published", now); put("ingested", now); put("seq", seq)
                })
                // The search row starts with only the title; author and body are empty.
                db.insertWithOnConflict("search", null, ContentValues().apply {
                    put("docid", id); put("title", title); put("author", ""); put("body", "")
                }, SQLiteDatabase.CONFLICT_REPLACE)
                id
            }
            db.setTransactionSuccessful()
            // Returning inside try still runs the finally block, which commits because success was
            // marked.
            return result
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Fills in only what is missing. A title that is empty or equal to the URL is replaced, which
     * covers a save made with the URL as its title. An existing author is kept and a blank one is
     * filled.
     */
    fun setTitle(id: Long, title: String, author: String) {
        db.execSQL(
            "UPDATE articles SET title = CASE WHEN title = '' OR title = url THEN ? ELSE title END, " +
            "author = CASE WHEN author = '' THEN ? ELSE author END WHERE id = ?",
            arrayOf(title, author, id))
    }

    // ---- Extracted text -----------------------------------------------------

    fun putText(articleId: Long, html: String, usable: Boolean, leadImage: String, now: Long) {
        // CONFLICT_REPLACE means a row that clashes on a unique key is replaced instead of
        // failing. bytes is recorded as twice the HTML's character count.
        db.insertWithOnConflict("texts", null, ContentValues().apply {
            put("article_id", articleId); put("html", html)
            put("usable", if (usable) 1 else 0)
            put("lead_image", leadImage)
            put("fetched", now); put("bytes", html.length * 2)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    // Forgets fetched text marked unusable for every article whose URL is on the
    // given host or one of its subdomains, so that textsWanted offers it again.
    fun forgetUnusableTexts(host: String) {
        val h = host.lowercase().removePrefix("www.")
        // Host matching is done in Kotlin with URI parsing, so every unusable text row is read
        // first.
        val rows = db.rawQuery(
            "SELECT t.article_id, a.url, a.external_url FROM texts t " +
            "JOIN articles a ON a.id = t.article_id WHERE t.usable = 0", null
        ).use { c ->
            ArrayList<Triple<Long, String, String>>(c.count).apply {
                while (c.moveToNext()) add(Triple(c.getLong(0), c.getString(1), c.getString(2)))
            }
        }

        // A row is chosen when either URL's host equals h or ends with '.' plus h. With h as
        // 'example.com', 'news.example.com' matches but 'badexample.com' does not. A URL that
        // fails to parse or has no host counts as no match.
        val doomed = rows.filter { (_, url, external) ->
            listOf(url, external).any { u ->
                try {
                    val uh = URI(u).host?.lowercase()?.removePrefix("www.") ?: return@any false
                    uh == h || uh.endsWith(".$h")
                } catch (_: Exception) { false }
            }
        }.map { it.first }
        // Skipping an empty list avoids an IN () clause. The ids are Longs, so the inlined list
        // holds only digits and commas.
        if (doomed.isNotEmpty())
            db.execSQL("DELETE FROM texts WHERE article_id IN (${doomed.joinToString(",")})")
    }

    // Unread articles without fetched text, on feeds read as web pages or saved.
    // Newest first, at most limit of them.
    fun textsWanted(limit: Int): List<Pair<Long, String>> = db.rawQuery("""
        SELECT a.id, CASE WHEN a.external_url != '' THEN a.external_url ELSE a.url END FROM articles a JOIN feeds f ON f.id = a.feed_id
        LEFT JOIN texts t ON t.article_id = a.id WHERE t.article_id IS NULL AND a.read = 0 AND a.muted = 0 AND a.url != ''
        AND (f.display IN ('web', 'both') OR (f.display = 'auto' AND f.summary_only = 1) OR f.kind = 'saved')
        ORDER BY COALESCE(a.published, a.ingested) DESC LIMIT $limit
    """, null).use { c ->
        ArrayList<Pair<Long, String>>(c.count).apply { while (c.moveToNext()) add(c.getLong(0) to c.getString(1)) }
    }

    // Re-evaluates every unread article against the global muted words and those
    // of its own feed.
    fun applyMuted(global: List<String>) {
        // The whole rescan is one transaction, so a failure partway leaves every flag as it was.
        db.beginTransaction()
        try {
            // Every feed is visited, whatever its kind. Its muted column is its own
            // comma-separated word list.
            val feeds = db.rawQuery("SELECT id, muted FROM feeds", null).use { c ->
                ArrayList<Pair<Long, String>>(c.count).apply { while (c.moveToNext()) add(c.getLong(0) to c.getString(1)) }
            }
            for ((fid, own) in feeds) {
                // Words are trimmed and lowercased, and blanks are dropped. Global ['Spoiler']
                // with own ' ads, ,Promo' gives spoiler, ads and promo. With no words at all,
                // every unread article of the feed is unmuted.
                val words = (global + own.split(',')).map { it.trim().lowercase() }.filter { it.isNotEmpty() }
                // Only unread articles are rescanned; read ones keep whatever flag they had.
                val rows = db.rawQuery(
                    "SELECT id, title || ' ' || summary FROM articles WHERE feed_id = ? AND read = 0",
                    arrayOf(fid.toString()),
                ).use { c ->
                    ArrayList<Pair<Long, String>>(c.count).apply {
                        while (c.moveToNext()) add(c.getLong(0) to c.getString(1).lowercase())
                    }
                }
                for ((id, text) in rows) {
                    // Matching is a plain substring search, so a word also hits inside longer
                    // words, such as 'art' in 'start'.
                    val hit = if (words.any { w -> text.contains(w) }) 1 else 0
                    // Each row is written even when its flag is unchanged, which also clears mutes
                    // whose word has been removed.
                    db.execSQL("UPDATE articles SET muted = ? WHERE id = ?", arrayOf(hit, id))
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    // ---- Images -------------------------------------------------------------

    // Newest unread articles whose picture has not been fetched, at most limit of them.
    fun picturesWanted(limit: Int): List<Pair<Long, String>> = db.rawQuery("""
        SELECT a.id, a.image_url FROM articles a
        WHERE a.read = 0 AND a.muted = 0 AND a.image_url != '' AND a.image_url NOT IN (SELECT url FROM images)
        ORDER BY COALESCE(a.published, a.ingested) DESC LIMIT $limit
    """, null).use { c ->
        ArrayList<Pair<Long, String>>(c.count).apply { while (c.moveToNext()) add(c.getLong(0) to c.getString(1)) }
    }

    // Drops stored text and image references for read, unstarred feed articles
    // read more than the given number of days ago. The article itself stays.
    fun prune(now: Long, days: Int = 30) {
        db.beginTransaction()
        try {
            // With the default 30 days, the cutoff is now minus 2,592,000,000 ms.
            val before = now - days * DAY
            // A read article with no read_at counts as read at time 0, so it is always old enough.
            // Starred articles and articles of saved feeds are never pruned.
            db.execSQL(
                "DELETE FROM texts WHERE article_id IN (SELECT a.id FROM articles a JOIN feeds f ON f.id = a.feed_id " +
                "WHERE a.read = 1 AND a.starred = 0 AND f.kind = 'feed' AND COALESCE(a.read_at, 0) < ?)", arrayOf<Any>(before))
            // Same selection as above, applied to image references.
            db.execSQL(
                "DELETE FROM image_refs WHERE article_id IN (SELECT a.id FROM articles a JOIN feeds f ON f.id = a.feed_id " +
                "WHERE a.read = 1 AND a.starred = 0 AND f.kind = 'feed' AND COALESCE(a.read_at, 0) < ?)", arrayOf<Any>(before))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    // ---- Refresh ownership --------------------------------------------------

    // A refresh owner lock. Returns true if this caller may refresh; a lock held
    // for ten minutes or more counts as free. The owner is tagged and checked on
    // release, so a process that finishes late cannot clobber a refresh that
    // started since.
    fun takeRefresh(owner: String, now: Long): Boolean {
        // Android's beginTransaction opens an exclusive transaction, so checking the lock and
        // taking it happen as one step.
        db.beginTransaction()
        try {
            // The stored value is 'owner time': the owner tag comes before the first space and the
            // take or renew time after it.
            val held = db.rawQuery("SELECT value FROM meta WHERE key = 'refresh'", null).use {
                if (it.moveToFirst()) it.getString(0) else null
            }
            // Only the time part is used. A value whose time does not parse as a number counts as
            // taken at 0.
            val (_, at) = held?.substringAfter(' ')?.toLongOrNull()
                ?.let { "" to it } ?: ("" to 0L)
            // The lock is free when none exists or it is at least 10 minutes old: one taken at
            // 1,000,000 becomes free at 1,600,000. A lock held by the same owner gets no special
            // treatment.
            val free = held == null || now - at >= 10 * MINUTE
            // Taking the lock overwrites any stale holder. When it is not free, nothing is written
            // and the transaction commits unchanged.
            if (free) db.insertWithOnConflict("meta", null, ContentValues().apply {
                put("key", "refresh"); put("value", "$owner $now")
            }, SQLiteDatabase.CONFLICT_REPLACE)
            db.setTransactionSuccessful()
            return free
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Updates the time only while the stored value still starts with this owner and a space, so a
     * caller whose lock was taken over renews nothing.
     */
    fun renewRefresh(owner: String, now: Long) {
        db.execSQL("UPDATE meta SET value = ? WHERE key = 'refresh' AND value LIKE ?",
            arrayOf<Any>("$owner $now", "$owner %"))
    }

    /**
     * The check and the delete share one transaction, so only the current tag holder can delete
     * the lock.
     */
    fun releaseRefresh(owner: String) {
        db.beginTransaction()
        try {
            val held = db.rawQuery("SELECT value FROM meta WHERE key = 'refresh'", null).use {
                if (it.moveToFirst()) it.getString(0) else null
            }
            // A late owner's tag no longer matches, so a newer lock stays in place. With no lock
            // held, held is null and nothing is deleted.
            if (held?.substringBefore(' ') == owner)
                db.delete("meta", "key = 'refresh'", null)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    // ---- Meta ---------------------------------------------------------------

    fun meta(key: String): String? =
        db.rawQuery("SELECT value FROM meta WHERE key = ?", arrayOf(key)).use { if (it.moveToFirst()) it.getString(0) else null }

    /**
     * Upsert: the value of an existing key is replaced.
     */
    fun setMeta(key: String, value: String) {
        db.insertWithOnConflict("meta", null, ContentValues().apply {
            put("key", key); put("value", value)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    // ---- Helpers ------------------------------------------------------------

    // The meta row holds the last sequence number handed out.
    private fun nextSeq(db: SQLiteDatabase): Long =
        (db.rawQuery("SELECT value FROM meta WHERE key = 'seq'", null).use { if (it.moveToFirst()) it.getString(0).toLong() else 0L }) + 1

    /**
     * Stores seq - 1 because the caller passes the next unused number.
     */
    private fun setSeq(db: SQLiteDatabase, seq: Long) {
        db.insertWithOnConflict("meta", null, ContentValues().apply {
            put("key", "seq"); put("value", (seq - 1).toString())
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    companion object {
        /**
         * All three constants are milliseconds, the same unit as the now values passed in. DAY is
         * 86,400,000.
         */
        const val MINUTE = 60_000L
        const val HOUR = 60 * MINUTE
        const val DAY = 24 * 60 * MINUTE

        /**
         * Calendar.getInstance uses the default time zone, so the result is 00:00:00.000 local
         * time on the same day as now.
         */
        fun startOfDay(now: Long): Long = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }.timeInMillis

        // Turns free text into a full-text MATCH expression: every word, stripped
        // to letters and digits, becomes a prefix term, so punctuation can never
        // be read as an operator.
        fun ftsQuery(q: String): String {
            // Each word keeps only letters and digits, and words left empty are dropped. For
            // example, 'c++ tips!' gives c and tips, and the expression 'c* tips*'.
            val words = q.split(Regex("\\s+")).map { w -> w.filter { it.isLetterOrDigit() } }.filter { it.isNotEmpty() }
            // If no word survives, a quoted empty phrase is used, so MATCH still gets a
            // well-formed argument.
            return words.joinToString(" ") { "$it*" }.ifEmpty { "\"\"" }
        }

        // Heuristic: does this item look like a summary rather than a whole
        // article? True if its text is under 400 characters, or if its tail ends
        // with an ellipsis or carries a "read more" style hint.
        fun looksSummaryOnly(html: String): Boolean {
            // Tags become spaces and runs of whitespace collapse, so '<p>Hi</p>' and
            // '<p>there</p>' with a line break between them is measured as 'Hi there'.
            val text = html.replace(Regex("<[^>]+>"), " ").replace(Regex("\\s+"), " ").trim()
            // Anything under 400 characters counts as a summary, however it ends.
            if (text.length < 400) return true
            // Only the last 40 characters, lowercased, are checked, so a 'read more' hint earlier
            // in the text does not count.
            val tail = text.takeLast(40).lowercase()
            return tail.endsWith("…") || tail.endsWith("...") || tail.endsWith("[…]") ||
                tail.contains("read more") || tail.contains("continue reading")
        }
    }
}
