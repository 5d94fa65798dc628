package com.dorlarex.reader.engine.fixed

import android.graphics.Bitmap
import android.graphics.RectF
import com.dorlarex.reader.engine.Book
import java.io.File
import java.io.InputStream
import java.nio.charset.Charset
import java.util.Collections
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

/**
 * Comic archives — a .cbz is a zip holding the pages as ordinary pictures.
 * Reading the archive directory up front fixes the page count, and sorting with
 * [NaturalOrder] puts pages in the order their names mean ("2.jpg" before "10.jpg").
 *
 * Pages are streamed one at a time out of the archive: nothing is extracted to
 * disk, and each page is drawn into a capped frame buffer.
 */
internal class CbzBook(file: File) : FixedBook(file) {

    /** Guards the one shared ZipFile and the size cache. */
    private val lock = Any()
    private val zip: ZipFile
    private val entries: List<ZipEntry>

    /**
     * Size of each page, probed lazily. [Pictures.size] reopens the entry for a
     * stream, so it is measured once and remembered. Null until it is.
     */
    private val sizes: Array<Pictures.Size?>

    init {
        // Names are decoded as UTF-8 first; only when that listing fails is the archive reopened
        // with the DOS charset.
        val opened = try {
            listed(file, Charsets.UTF_8)
        } catch (utf8: UnreadableBook) {
            try {
                listed(file, DOS)
            } catch (ignored: UnreadableBook) {
                // Keep the first complaint.
                throw utf8
            }
        }
        zip = opened.first
        // Directories and non-picture entries are dropped, so pageCount counts pictures only, and
        // page order comes from the names.
        entries = opened.second
            .filter { !it.isDirectory && Pictures.isPicture(it.name) }
            .sortedWith(compareBy(NaturalOrder) { it.name })
        if (entries.isEmpty()) {
            // The zip is already open here, so it is closed before throwing.
            try { zip.close() } catch (ignored: Exception) {}
            throw UnreadableBook("${file.name} has no pictures in it")
        }
        sizes = arrayOfNulls(entries.size)
    }

    override val pageCount: Int get() = entries.size

    override fun pageSize(page: Int): RectF = synchronized(lock) {
        val size = size(clamp(page))
        RectF(0f, 0f, size.width.toFloat(), size.height.toFloat())
    }

    override fun render(page: Int, scale: Float, clip: RectF?, abort: Book.Abort?): Bitmap = synchronized(lock) {
        val index = clamp(page)
        val size = size(index)
        // An empty cancel hook is bound for the render and always cleared in finally, even when
        // drawing throws.
        abort?.bind { }
        try {
            Pictures.render(
                { open(index) }, size,
                Frame.of(size.width.toFloat(), size.height.toFloat(), scale, clip), abort,
            )
        } finally {
            abort?.bind(null)
        }
    }

    override fun contentBox(page: Int): RectF? = synchronized(lock) {
        val index = clamp(page)
        Pictures.contentBox({ open(index) }, size(index))
    }

    override fun close() = synchronized(lock) {
        try { zip.close() } catch (ignored: Exception) {}
    }

    /** The entry names in page order. */
    internal fun names(): List<String> = entries.map { it.name }

    /** A fresh stream on the page, or null when the entry has gone bad. */
    private fun open(index: Int): InputStream? = try {
        // Any failure reading the entry becomes null instead of an exception.
        zip.getInputStream(entries[index])
    } catch (_: Exception) {
        null
    }

    private fun size(index: Int): Pictures.Size {
        // Not synchronized itself: every caller already holds lock.
        sizes[index]?.let { return it }
        // A fallback size when the page will not say.
        val measured = Pictures.size { open(index) } ?: Pictures.Size(600, 800)
        // The fallback is cached too, so a page that cannot be measured is not probed again.
        sizes[index] = measured
        return measured
    }

    private companion object {
        /** The charset most dos zippers without utf8 flags used for names. */
        @Suppress("SpellCheckingInspection")
        val DOS: Charset = try {
            // IBM437 is not among the charsets every runtime must provide; ISO_8859_1 is.
            Charset.forName("IBM437")
        } catch (_: Exception) {
            Charsets.ISO_8859_1
        }

        fun listed(file: File, charset: Charset): Pair<ZipFile, List<ZipEntry>> {
            val zip = try {
                ZipFile(file, charset)
            } catch (e: Exception) {
                throw UnreadableBook("${file.name} is not a zip archive", cause = e)
            }
            return try {
                // Listing the entries now makes a failed name decode show up here, while the other
                // charset can still be tried.
                zip to Collections.list(zip.entries())
            } catch (e: Exception) {
                // The charset is used to read names out of the directory, so a
                // bad guess can fail here.
                try { zip.close() } catch (_: Exception) {}
                throw UnreadableBook("${file.name}: its zip directory cannot be read", cause = e)
            }
        }
    }
}
