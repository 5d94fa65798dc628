/*
 * Builds and migrates the app's SQLite schema and hands out one shared helper per process.
 * onCreate lays out accounts, folders, feeds, articles and their side tables, an FTS4 search index
 * and a key-value meta table. It then seeds an on-device account with the fixed id LOCAL and a
 * Saved feed under it. onUpgrade walks versions in ascending order, so a version-1 file gets both
 * the remote_id columns and the search table. The search table has no foreign key, so a delete
 * trigger removes its rows when articles go.
 */
package com.dorlarex.feeds.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** Opened once per process through [get]. Foreign keys cascade, so dropping a feed or an account
 *  clears its articles, edition lines, cached text and search rows in one statement. */
class Db private constructor(ctx: Context, name: String?) :
    SQLiteOpenHelper(ctx, name, null, VERSION) {

    /**
     * SQLite leaves foreign keys off on each new connection, and SQLiteOpenHelper calls this
     * before onCreate or onUpgrade; without it none of the ON DELETE clauses would act.
     */
    override fun onConfigure(db: SQLiteDatabase) { db.setForeignKeyConstraintsEnabled(true) }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""CREATE TABLE accounts(id INTEGER PRIMARY KEY, kind TEXT NOT NULL, name TEXT NOT NULL, server TEXT NOT NULL DEFAULT '',
            user TEXT NOT NULL DEFAULT '', created INTEGER NOT NULL)""")
        db.execSQL("""CREATE TABLE folders(id INTEGER PRIMARY KEY, account_id INTEGER NOT NULL REFERENCES accounts(id) ON DELETE CASCADE,
            name TEXT NOT NULL, position INTEGER NOT NULL DEFAULT 0, UNIQUE(account_id, name))""")
        // A url is unique only within its account, so two accounts may hold the same url. Deleting
        // a folder leaves its feeds with a null folder_id rather than removing them.
        db.execSQL("""CREATE TABLE feeds(id INTEGER PRIMARY KEY, account_id INTEGER NOT NULL REFERENCES accounts(id) ON DELETE CASCADE,
            kind TEXT NOT NULL DEFAULT 'feed', url TEXT NOT NULL, title TEXT NOT NULL DEFAULT '', custom_title TEXT NOT NULL DEFAULT '',
            site_url TEXT NOT NULL DEFAULT '', icon_url TEXT NOT NULL DEFAULT '',
            folder_id INTEGER REFERENCES folders(id) ON DELETE SET NULL,
            display TEXT NOT NULL DEFAULT 'auto', layout TEXT NOT NULL DEFAULT '', muted TEXT NOT NULL DEFAULT '',
            etag TEXT NOT NULL DEFAULT '', last_modified TEXT NOT NULL DEFAULT '',
            last_fetch INTEGER NOT NULL DEFAULT 0, last_ok INTEGER NOT NULL DEFAULT 0, error TEXT NOT NULL DEFAULT '',
            fails INTEGER NOT NULL DEFAULT 0, next_fetch INTEGER NOT NULL DEFAULT 0, summary_only INTEGER NOT NULL DEFAULT 0,
            added INTEGER NOT NULL, remote_id TEXT NOT NULL DEFAULT '', UNIQUE(account_id, url))""")
        // guid is unique per feed, so a refetch can match articles already stored. published and
        // updated may be null, while ingested and seq are required.
        db.execSQL("""CREATE TABLE articles(id INTEGER PRIMARY KEY, feed_id INTEGER NOT NULL REFERENCES feeds(id) ON DELETE CASCADE,
            guid TEXT NOT NULL, url TEXT NOT NULL DEFAULT '', external_url TEXT NOT NULL DEFAULT '', title TEXT NOT NULL DEFAULT '',
            author TEXT NOT NULL DEFAULT '', published INTEGER, updated INTEGER, ingested INTEGER NOT NULL, seq INTEGER NOT NULL,
            summary TEXT NOT NULL DEFAULT '', content TEXT NOT NULL DEFAULT '', image_url TEXT NOT NULL DEFAULT '',
            read INTEGER NOT NULL DEFAULT 0, starred INTEGER NOT NULL DEFAULT 0, read_at INTEGER, muted INTEGER NOT NULL DEFAULT 0,
            state_at INTEGER NOT NULL DEFAULT 0, state_dirty INTEGER NOT NULL DEFAULT 0, position INTEGER NOT NULL DEFAULT 0,
            remote_id TEXT NOT NULL DEFAULT '', UNIQUE(feed_id, guid))""")
        // These indexes serve lists by read state and date, per-feed lists by date, ordering by
        // seq and lookups by remote_id.
        db.execSQL("CREATE INDEX articles_list ON articles(read, published)")
        db.execSQL("CREATE INDEX articles_feed ON articles(feed_id, published)")
        db.execSQL("CREATE INDEX articles_seq ON articles(seq)")
        db.execSQL("CREATE INDEX articles_remote ON articles(remote_id)")
        // article_id is the primary key, so each article has at most one cached text.
        db.execSQL("""CREATE TABLE texts(article_id INTEGER PRIMARY KEY REFERENCES articles(id) ON DELETE CASCADE,
            html TEXT NOT NULL, usable INTEGER NOT NULL, lead_image TEXT NOT NULL DEFAULT '', fetched INTEGER NOT NULL, bytes INTEGER NOT NULL)""")
        db.execSQL("""CREATE TABLE images(url TEXT PRIMARY KEY, file TEXT NOT NULL, bytes INTEGER NOT NULL, width INTEGER NOT NULL,
            height INTEGER NOT NULL, fetched INTEGER NOT NULL, used INTEGER NOT NULL)""")
        // Rows here go with their article, but images rows have no foreign key and are not touched
        // by that cascade.
        db.execSQL("CREATE TABLE image_refs(url TEXT NOT NULL, article_id INTEGER NOT NULL REFERENCES articles(id) ON DELETE CASCADE, PRIMARY KEY(url, article_id))")
        // Rows are tied to articles only through docid, which the trigger below matches against
        // the article id.
        db.execSQL("CREATE VIRTUAL TABLE search USING fts4(title, author, body, tokenize=unicode61)")
        // UNIQUE(target) allows at most one edition per target.
        db.execSQL("""CREATE TABLE editions(id INTEGER PRIMARY KEY, target INTEGER NOT NULL, made INTEGER, boundary INTEGER NOT NULL,
            ready INTEGER NOT NULL DEFAULT 0, place INTEGER NOT NULL DEFAULT 0, UNIQUE(target))""")
        // An article appears at most once in an edition, and deleting either side removes the
        // line.
        db.execSQL("""CREATE TABLE edition_items(edition_id INTEGER NOT NULL REFERENCES editions(id) ON DELETE CASCADE,
            article_id INTEGER NOT NULL REFERENCES articles(id) ON DELETE CASCADE, position INTEGER NOT NULL, section TEXT NOT NULL,
            PRIMARY KEY(edition_id, article_id))""")
        db.execSQL("CREATE TABLE meta(key TEXT PRIMARY KEY, value TEXT NOT NULL)")
        // The trigger refers to both search and articles, so it has to be created after both
        // tables exist.
        searchTrigger(db)
        val now = System.currentTimeMillis()
        // The account gets the fixed id LOCAL (1) instead of an assigned one, and the Saved feed
        // below points at it.
        db.insert("accounts", null, ContentValues().apply {
            put("id", LOCAL); put("kind", "local"); put("name", "On this device"); put("created", now)
        })
        // UNIQUE(account_id, url) limits the local account to one feeds:saved row. display is set
        // to web instead of the default auto.
        db.insert("feeds", null, ContentValues().apply {
            put("account_id", LOCAL); put("kind", "saved"); put("url", "feeds:saved")
            put("title", "Saved"); put("display", "web"); put("added", now)
        })
    }

    /**
     * The blocks run in order with no break, so going from 1 to 3 runs both. A fresh install never
     * comes here, because onCreate already has every change.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE feeds ADD COLUMN remote_id TEXT NOT NULL DEFAULT ''")
            db.execSQL("ALTER TABLE articles ADD COLUMN remote_id TEXT NOT NULL DEFAULT ''")
            db.execSQL("CREATE INDEX articles_remote ON articles(remote_id)")
        }
        if (oldVersion < 3) {
            // IF NOT EXISTS keeps this step from failing when the table is already there.
            db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS search USING fts4(title, author, body, tokenize=unicode61)")
            // Clears index rows whose docid names no current article; from here on the trigger
            // keeps that true.
            db.execSQL("DELETE FROM search WHERE docid NOT IN (SELECT id FROM articles)")
            searchTrigger(db)
        }
    }

    private fun searchTrigger(db: SQLiteDatabase) {
        // This also fires for articles removed by a cascade from a feed or account, because
        // foreign keys are on.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS search_gone AFTER DELETE ON articles BEGIN DELETE FROM search WHERE docid = old.id; END")
    }

    companion object {
        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade with the old number, so each bump
         * needs a step there and the same change in onCreate.
         */
        const val VERSION = 3
        const val LOCAL = 1L

        /**
         * Volatile lets the unlocked first read in get see a fully built instance.
         */
        @Volatile private var shared: Db? = null

        /**
         * Double-checked: the fast path skips the lock, and the second check inside it stops two
         * threads from each building a helper.
         */
        fun get(ctx: Context): Db =
            shared ?: synchronized(this) {
                // It holds the application context, so the process-wide helper does not keep an
                // Activity alive.
                shared ?: Db(ctx.applicationContext, "feeds.db").also { shared = it }
            }

        /** Closes and forgets the shared database, for tests. */
        fun resetForTest() = synchronized(this) { shared?.close(); shared = null }

        /** A throwaway in-memory database for tests. */
        fun memory(ctx: Context): Db = Db(ctx, null)
    }
}
