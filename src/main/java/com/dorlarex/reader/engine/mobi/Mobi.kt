/*
 * Mobi turns the bytes of a Palm database into a MobiBook. It checks the database type and
 * creator, parses the MOBI header of record 0, and may switch to a later KF8 header found through
 * the EXTH boundary value. It then rejects encrypted books and unpacks the text. The HTML and
 * table of contents come from Kf8 or Kf7, and the HTML is decoded in the header's charset. Title,
 * author and cover prefer the chosen header's EXTH and fall back to the first header. Images are
 * fetched only on request, through a Resources lambda that maps "imgN" hrefs to records counted
 * from the first image record.
 */
package com.dorlarex.reader.engine.mobi

import com.dorlarex.reader.engine.mobi.Bytes.ascii
import com.dorlarex.reader.engine.mobi.Bytes.startsWith
import com.dorlarex.reader.engine.model.Meta
import com.dorlarex.reader.engine.model.Resources
import java.io.File
import java.io.IOException

/** MOBI/AZW loader — metadata, text and resources. */
object Mobi {

    /**
     * The whole file is read into memory, and an IOException becomes a MobiException carrying the
     * file name, so callers handle one error type.
     */
    fun open(file: File): MobiBook = open(
        try {
            file.readBytes()
        } catch (e: IOException) {
            throw MobiException("cannot read ${file.name}: ${e.message}")
        },
    )

    /**
     * Only RuntimeExceptions are wrapped; a MobiException thrown by read keeps its own message.
     */
    fun open(bytes: ByteArray): MobiBook = try {
        read(bytes)
    } catch (e: MobiException) {
        throw e
    } catch (e: RuntimeException) {
        // The fail-safe boundary: a damaged book is a typed error, never a crash.
        throw MobiException("the file is damaged (${e.javaClass.simpleName}: ${e.message ?: "no detail"})")
    }

    private fun read(bytes: ByteArray): MobiBook {
        val db = PalmDb(bytes)
        // Both codes must match exactly; any other Palm database is refused before any MOBI header
        // is parsed.
        if (db.type != "BOOK" || db.creator != "MOBI") {
            throw MobiException(
                "not a MOBI file (type ${db.type}, creator ${db.creator})",
            )
        }

        val first = MobiHeader(db.record(0))
        // A combo file (MOBI 6 + KF8) names its KF8 section in EXTH 121 of the
        // first header; the KF8 header sits at that record or the next one.
        var kf8Base = 0
        var header = first
        // A missing or non-positive value leaves header as the first header and kf8Base at 0.
        val boundary = first.exth.int(Exth.KF8_BOUNDARY)
        if (boundary != null && boundary > 0) {
            // With boundary 5, record 5 is tried and then record 6. A record is accepted only if
            // it has "MOBI" at offset 16 and version 8 or higher; otherwise the first header stays
            // in use.
            for (index in listOf(boundary, boundary + 1)) {
                if (db.has(index) && db.record(index).startsWith("MOBI", 16)) {
                    val candidate = MobiHeader(db.record(index))
                    if (candidate.version >= 8) {
                        kf8Base = index
                        header = candidate
                        break
                    }
                }
            }
        }
        // Both headers are checked, so a combo file is refused if either part is encrypted.
        if (first.encryption != 0 || header.encryption != 0) {
            throw MobiException("this book is encrypted (DRM)")
        }

        val text = Text.unpack(db, header, kf8Base)
        val kf8 = header.isKf8
        val firstImage = firstImage(db, header, first, kf8Base)
        val charset = header.charset

        val html: String
        val toc: List<Pair<String, String>>
        if (kf8) {
            val kf8Book = Kf8.build(text, header, db, kf8Base)
            html = kf8Book.html
            toc = kf8Book.toc
        } else {
            val kf7Book = Kf7.build(text, MobiIndex.read(db, header.ncxIndex))
            html = kf7Book.html
            toc = kf7Book.toc
        }

        // The built HTML holds one char per byte; decode those bytes in the book's charset.
        val decoded = String(html.toByteArray(Charsets.ISO_8859_1), charset)

        // The title falls back from the chosen header's EXTH title, to the first header's EXTH
        // title in its own charset, to either header's full name, and last to the database name.
        val title = header.exth.text(Exth.TITLE, charset)
            ?: first.exth.text(Exth.TITLE, first.charset)
            ?: header.fullName.ifEmpty { first.fullName }
                .ifEmpty { db.name }
        // Authors from both headers are merged, duplicates are dropped, and the rest are joined
        // with ", "; the result is empty when there are none.
        val author = header.exth.texts(Exth.AUTHOR, charset)
            .plus(first.exth.texts(Exth.AUTHOR, first.charset))
            .distinct().joinToString()
        val coverOffset = header.exth.int(Exth.COVER_OFFSET) ?: first.exth.int(Exth.COVER_OFFSET)
        val cover = cover(db, firstImage, coverOffset)
        val meta = Meta(title, author, cover)
        val resources = Resources { href -> image(db, firstImage, href) }
        return MobiBook(decoded, meta, resources, kf8, toc)
    }

    /** The first image record. Inside a combo file the KF8 part's index may count
     *  from the KF8 section; the candidate that looks like a resource record wins. */
    private fun firstImage(
        db: PalmDb,
        header: MobiHeader,
        first: MobiHeader,
        kf8Base: Int,
    ): Int {
        // A NONE or non-positive local index falls back to the first header's value, which may
        // itself be NONE.
        val local = header.firstImage
        if (local == Bytes.NONE || local <= 0) {
            return first.firstImage
        }
        if (kf8Base == 0) {
            return local
        }
        // With kf8Base 100 and local 5, record 105 is tried, then record 5. If neither looks like
        // a resource, 105 is used when it exists, otherwise 5.
        return listOf(kf8Base + local, local).firstOrNull {
            db.has(it) && looksLikeResource(db.record(it))
        } ?: if (db.has(kf8Base + local)) kf8Base + local else local
    }

    private fun looksLikeResource(r: ByteArray): Boolean =
        isImage(r) || r.ascii(0, 4) in setOf("RESC", "FONT", "CRES", "CONT", "kind")

    private fun isImage(r: ByteArray): Boolean {
        if (r.size < 4) {
            return false
        }
        // The magic bytes are masked with 0xFF because Kotlin bytes are signed, so 0xFF would
        // otherwise compare as -1.
        val b0 = r[0].toInt() and 0xFF
        return (b0 == 0xFF && (r[1].toInt() and 0xFF) == 0xD8 && (r[2].toInt() and 0xFF) == 0xFF) ||
            (b0 == 0x89 && r.ascii(0, 4).endsWith("PNG")) ||
            r.ascii(0, 4) == "GIF8" ||
            (b0 == 'B'.code && (r[1].toInt() and 0xFF) == 'M'.code) ||
            r.ascii(0, 4) == "RIFF"
    }

    private fun cover(db: PalmDb, firstImage: Int, offset: Int?): ByteArray? {
        // The offset counts from the first image, so with firstImage 40 and offset 2 the cover is
        // record 42. That record is returned only if it passes isImage.
        if (offset == null || firstImage == Bytes.NONE || offset < 0) {
            return null
        }
        val index = firstImage + offset
        if (!db.has(index)) {
            return null
        }
        val r = db.record(index)
        return r.takeIf { isImage(it) }
    }

    private fun image(db: PalmDb, firstImage: Int, href: String): ByteArray? {
        // Hrefs count from 1: with firstImage 40, "img3" maps to record 42. A non-numeric suffix
        // returns null.
        val n = href.removePrefix("img").toIntOrNull() ?: return null
        if (!href.startsWith("img") || n < 1 || firstImage == Bytes.NONE) {
            return null
        }
        val index = firstImage + n - 1
        if (!db.has(index) || db.recordLength(index) < 4) {
            return null
        }
        // Non-image records that a book's <img> tags must never show.
        if (db.tag(index) in setOf(
                "FLIS", "FCIS", "FDST", "DATP", "INDX", "RESC", "SRCS", "CMET",
                "BOUN", "EOF\u0000", "\u00e9\u008e\r\n",
            )
        ) {
            return null
        }
        // Any other record of at least four bytes is returned whole, without checking its format.
        return db.record(index)
    }
}
