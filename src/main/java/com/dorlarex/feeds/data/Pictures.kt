package com.dorlarex.feeds.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.util.LruCache
import com.dorlarex.feeds.sync.Fetcher
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min

/** Pictures files under `noBackupFilesDir/pictures/`, named `<sha1(url)>.png`, already greyed, held under a budget
 *  by a least-recently-used sweep that spares pictures of starred articles, saved feeds and edition items. */
class Pictures(ctx: Context, private val store: Store, private val net: Fetcher) {

    /**
     * noBackupFilesDir keeps these pictures out of device backups; the directory is created here
     * so later writes need no check.
     */
    private val dir: File = File(ctx.noBackupFilesDir, "pictures").also { it.mkdirs() }

    /** The cached file's bytes for [url], or null. Bumps the last-used time that eviction orders by. */
    fun cached(url: String): ByteArray? {
        val file = File(dir, name(url))
        if (!file.exists()) return null
        touch(url)
        return try {
            file.readBytes()
        } catch (e: Exception) {
            null
        }
    }

    /** A downsampled render of the cached picture whose short side stays at least [px]. Kept in a small cache
     *  capped by entry count, not by bytes. */
    fun thumb(url: String, px: Int): Bitmap? {
        // The size is part of the key, so each requested px is cached as its own bitmap.
        val key = "$url@$px"
        thumbs.get(key)?.let { return it }
        val file = File(dir, name(url))
        if (!file.exists()) return null
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, opts)
        var sample = 1
        // Halves while the short side would still reach px. For 1600×1200 and px 300, sample
        // becomes 4 and gives about 400×300.
        while (min(opts.outWidth, opts.outHeight) / (sample * 2) >= px) sample *= 2
        val bitmap = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply {
            inSampleSize = sample
        }) ?: return null
        touch(url)
        thumbs.put(key, bitmap)
        return bitmap
    }

    /**
     * A single-thread executor keeps the UPDATE off the caller's thread and applies touches in
     * order. A failed update is dropped.
     */
    private fun touch(url: String) = IO.execute {
        try {
            store.db.execSQL("UPDATE images SET used = ? WHERE url = ?", arrayOf(System.currentTimeMillis(), url))
        } catch (e: Exception) {}
    }

    /** Downloads, decodes and greys [url], writes the file atomically and registers an article reference. True on
     *  success or already-cached, false when the picture could not be fetched, decoded or stored. */
    fun fetch(url: String, articleId: Long): Boolean {
        // Accepts http and https only.
        if (!url.startsWith("http")) return false
        val file = File(dir, name(url))
        if (!file.exists()) {
            // A url that failed is skipped for thirty minutes, so a server that is down costs one call, not one
            // per article.
            failed[url]?.let { if (System.currentTimeMillis() - it < 30 * Store.MINUTE) return false }
            val fetched = try {
                net.get(url, "", "")
            } catch (e: Exception) {
                failed[url] = System.currentTimeMillis()
                return false
            }
            // A picture that cannot be decoded is also held back for thirty minutes.
            val src = decode(fetched.bytes) ?: run { failed[url] = System.currentTimeMillis(); return false }
            val grey = grey(src)
            src.recycle()

            // Writing to a .part file and then renaming means the final name never points at a
            // half-written PNG. A leftover .part file has no images row, so evict deletes it.
            val tmp = File(dir, file.name + ".part")
            val written = try {
                FileOutputStream(tmp).use { grey.compress(Bitmap.CompressFormat.PNG, 100, it) }
            } catch (e: IOException) { false }
            if (!written || !tmp.renameTo(file)) {
                tmp.delete()
                grey.recycle()
                return false
            }
            // REPLACE resets fetched and used when a row for this url already exists.
            store.db.insertWithOnConflict("images",null, ContentValues().apply {
                put("url", url)
                put("file", file.name)
                put("bytes", file.length())
                put("width", grey.width)
                put("height", grey.height)
                put("fetched", System.currentTimeMillis())
                put("used", System.currentTimeMillis())
            }, SQLiteDatabase.CONFLICT_REPLACE)
            grey.recycle()
        }
        // Runs even when the file was already cached, so every article using the picture holds its
        // own reference. A conflicting row is left as it is.
        store.db.insertWithOnConflict("image_refs", null, ContentValues().apply {
            put("url", url)
            put("article_id", articleId)
        }, SQLiteDatabase.CONFLICT_IGNORE)
        return true
    }

    /** Drops unreferenced image rows and any file no row accounts for, then evicts pictures not held by a starred
     *  article, a saved feed or an edition item, in least-recently-used order, until the total is within
     *  [budgetBytes]. */
    fun evict(budgetBytes: Long) {
        // Image rows that no article refers to any more.
        store.db.execSQL("DELETE FROM images WHERE url NOT IN (SELECT url FROM image_refs)")

        // Files in the directory that no image row accounts for.
        val files = dir.listFiles()
        // listFiles gives null when the directory cannot be listed; the sweep is then skipped.
        // Files whose rows were just deleted are removed here.
        if (files != null) {
            val known = store.db.rawQuery("SELECT file FROM images", null).use { c ->
                buildList { while (c.moveToNext()) add(c.getString(0)) }
            }.toHashSet()
            for (f in files) if (f.isFile && f.name !in known) f.delete()
        }

        // COALESCE turns an empty table's null sum into 0.
        var total = store.db.rawQuery("SELECT COALESCE(SUM(bytes), 0) FROM images", null)
            .use { c -> c.moveToFirst(); c.getLong(0) }
        if (total <= budgetBytes) return

        // Protected pictures are never candidates, so the total can stay above budget. Oldest used
        // comes first.
        val candidates = store.db.rawQuery(
            """SELECT i.url, i.file, i.bytes FROM images i WHERE i.url NOT IN (
                SELECT r.url FROM image_refs r JOIN articles a ON a.id = r.article_id JOIN feeds f ON f.id = a.feed_id
                WHERE a.starred = 1 OR f.kind = 'saved' OR a.id IN (SELECT article_id FROM edition_items))
            ORDER BY i.used""",
            null
        ).use { c -> buildList { while (c.moveToNext()) add(Triple(c.getString(0), c.getString(1), c.getLong(2))) } }

        for ((url, fileName, bytes) in candidates) {
            if (total <= budgetBytes) break
            File(dir, fileName).delete()
            store.db.delete("images", "url = ?", arrayOf(url))
            // Uses the recorded size, not a fresh file length.
            total -= bytes
        }
    }

    companion object {
        const val LONG_SIDE = 1600

        /** The on-disk filename for [url]. */
        fun name(url: String): String {
            // 40 hex characters plus .png, the same for the same url on every run.
            val digest = MessageDigest.getInstance("SHA-1").digest(url.toByteArray(Charsets.UTF_8))
            return digest.joinToString(separator = "") { "%02x".format(it) } + ".png"
        }

        // Decodes downsampled so the long side ends up at most LONG_SIDE; null for unreadable or tiny images.
        fun decode(bytes: ByteArray): Bitmap? {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            // Rejects images that are 2×2 or smaller; a 3×1 image passes.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || (bounds.outWidth <= 2 && bounds.outHeight <= 2)) return null

            var sample = 1
            var longest = max(bounds.outWidth, bounds.outHeight)
            while (longest / (sample * 2) >= LONG_SIDE) sample *= 2
            val first = BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
                BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null

            val side = max(first.width, first.height)
            if (side <= LONG_SIDE) return first
            val factor = LONG_SIDE.toFloat() / side
            val scaled = Bitmap.createScaledBitmap(
                first,
                (first.width * factor).toInt().coerceAtLeast(1),
                (first.height * factor).toInt().coerceAtLeast(1),
                true
            )
            // createScaledBitmap may return the same instance, which must not be recycled.
            if (scaled !== first) first.recycle()
            return scaled
        }

        private val IO = Executors.newSingleThreadExecutor()

        /** url → last failure time, kept in memory only. */
        private val failed = ConcurrentHashMap<String, Long>()

        /**
         * Capped at 48 entries. Evicted bitmaps are not recycled here.
         */
        private val thumbs = LruCache<String, Bitmap>(48)

        /** Draws [src] desaturated onto a white background. */
        fun grey(src: Bitmap): Bitmap {
            val out = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(out)
            // White fill makes transparent areas white in the stored PNG.
            canvas.drawColor(Color.WHITE)
            val paint = Paint(Paint.FILTER_BITMAP_FLAG)
            paint.colorFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) })
            canvas.drawBitmap(src, 0f, 0f, paint)
            return out
        }
    }
}
