/*
 * Keeps the daily edition tables: next finds the coming slot, and makeIfDue builds, in one
 * transaction, the edition for the latest passed slot if none exists. latest and sections read a
 * ready edition back for display, and place and setPlace keep a per-edition reading position. An
 * edition row is only marked ready after all its items are inserted, so readers never see a
 * partial one.
 */
package com.dorlarex.feeds.data

import android.content.ContentValues
import java.util.Calendar

/**
 * The daily edition: once a day, at a chosen minute of local time, the articles that arrived since
 * the last edition are gathered into sections, one per folder (a feed with no folder is its own
 * section). Owns the editions and edition_items tables.
 */
class Editions(store: Store) {
    /**
     * The same connection as the store's, so the transactions here are transactions on the store's
     * data.
     */
    private val db = store.db

    /** The next slot strictly after now: today's at minuteOfDay if still ahead, else tomorrow's. */
    fun next(now: Long, minuteOfDay: Int): Long {
        // With minuteOfDay 420 (07:00) at 06:30, today's 07:00 is returned. At exactly 07:00 it is
        // not strictly ahead, so tomorrow's 07:00 is returned.
        val today = slotOn(now, minuteOfDay, 0)
        return if (today > now) today else slotOn(now, minuteOfDay, 1)
    }

    /** Makes the edition of the latest slot at or before now, unless it exists or nothing arrived. */
    fun makeIfDue(now: Long, minuteOfDay: Int) {
        val today = slotOn(now, minuteOfDay, 0)
        // At 06:30 with a 07:00 slot, the target is yesterday's 07:00, so an edition missed
        // overnight is still made.
        val target = if (today <= now) today else slotOn(now, minuteOfDay, -1)
        db.tx {
            // One edition per target. Returning here ends the block normally, so the empty
            // transaction commits.
            if (rawQuery("SELECT 1 FROM editions WHERE target = ?", arrayOf(target.toString())).use { it.moveToFirst() }) return@tx
            // Articles since the previous edition was made, but no more than a day's worth.
            val last = rawQuery("SELECT MAX(COALESCE(made, target)) FROM editions", null).use {
                // MAX over no rows is NULL, which gives 0 when no edition was ever made.
                if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else 0L
            }
            // Example: the first edition ever has last 0, so the boundary is target minus
            // Store.DAY. If the last edition was made 3 hours ago, the boundary is that time.
            val boundary = maxOf(last, target - Store.DAY)
            // Folders come first in their set order and folderless feeds after them; sections sort
            // by name case-insensitively, and within each section articles are newest first. The
            // window is after the boundary up to now, counting only unmuted articles of kind
            // 'feed'.
            val items = rawQuery("""
                SELECT a.id, COALESCE(fo.name, CASE WHEN f.custom_title != '' THEN f.custom_title ELSE f.title END) AS section
                FROM articles a JOIN feeds f ON f.id = a.feed_id LEFT JOIN folders fo ON fo.id = f.folder_id
                WHERE f.kind = 'feed' AND a.muted = 0 AND a.ingested > CAST(? AS INTEGER) AND a.ingested <= CAST(? AS INTEGER)
                ORDER BY fo.id IS NULL, fo.position, section COLLATE NOCASE, COALESCE(a.published, a.ingested) DESC
            """, arrayOf(boundary.toString(), now.toString())).all { getLong(0) to getString(1) }
            // Nothing arrived, so no row is written and a later call for the same target will look
            // again.
            if (items.isEmpty()) return@tx
            val id = insertOrThrow("editions", null, ContentValues().apply {
                put("target", target); put("boundary", boundary)
            })
            // The index in the query order becomes position, which sections later reads back in.
            for ((i, item) in items.withIndex()) insertOrThrow("edition_items", null, ContentValues().apply {
                put("edition_id", id); put("article_id", item.first); put("position", i); put("section", item.second)
            })
            // The edition is stamped made at now and set ready last, inside the same transaction.
            // A failure anywhere rolls back the whole edition.
            execSQL("UPDATE editions SET made = ?, ready = 1 WHERE id = ?", arrayOf<Any>(now, id))
        }
    }

    /** The newest ready edition, with its counts, or null when none was made yet. */
    fun latest(): Edition? = db.rawQuery("""
        SELECT e.id, e.target, e.made, COUNT(a.id), COALESCE(SUM(a.read = 0), 0) FROM editions e
        LEFT JOIN edition_items i ON i.edition_id = e.id LEFT JOIN articles a ON a.id = i.article_id AND a.muted = 0
        WHERE e.ready = 1 GROUP BY e.id ORDER BY e.target DESC LIMIT 1
    """, null).all { Edition(getLong(0), getLong(1), getLong(2), getInt(3), getInt(4)) }.firstOrNull()

    /** The edition's articles by section, in reading order; muted ones are left out, as Store.ids leaves them. */
    fun sections(editionId: Long): List<Pair<String, List<Long>>> {
        // Items arrive ordered by position, and a new group starts whenever the section name
        // changes. This relies on makeIfDue storing each section's items together.
        val out = ArrayList<Pair<String, MutableList<Long>>>()
        db.rawQuery(
            "SELECT i.article_id, i.section FROM edition_items i JOIN articles a ON a.id = i.article_id " +
            "WHERE i.edition_id = ? AND a.muted = 0 ORDER BY i.position", arrayOf(editionId.toString())
        ).all { getLong(0) to getString(1) }.forEach { (id, section) ->
            if (out.lastOrNull()?.first != section) out.add(section to ArrayList())
            out.last().second.add(id)
        }
        return out
    }

    fun place(editionId: Long): Int =
        db.rawQuery("SELECT place FROM editions WHERE id = ?", arrayOf(editionId.toString())).use {
            // An unknown edition id reads as place 0.
            if (it.moveToFirst()) it.getInt(0) else 0
        }

    fun setPlace(editionId: Long, index: Int) {
        // The index is stored as given; no range check is made here.
        db.execSQL("UPDATE editions SET place = ? WHERE id = ?", arrayOf<Any>(index, editionId))
    }

    // minuteOfDay on the day now falls on, moved by days, in the default time zone.
    private fun slotOn(now: Long, minuteOfDay: Int, days: Int): Long = Calendar.getInstance().apply {
        // Calendar.add moves the date in local time and carries across month and year ends before
        // the hour and minute are set. For example, minuteOfDay 450 sets 7:30.
        timeInMillis = now
        add(Calendar.DAY_OF_YEAR, days)
        set(Calendar.HOUR_OF_DAY, minuteOfDay / 60); set(Calendar.MINUTE, minuteOfDay % 60)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis
}
