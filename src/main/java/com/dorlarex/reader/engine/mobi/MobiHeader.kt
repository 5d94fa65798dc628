package com.dorlarex.reader.engine.mobi

import com.dorlarex.reader.engine.mobi.Bytes.index
import com.dorlarex.reader.engine.mobi.Bytes.startsWith
import com.dorlarex.reader.engine.mobi.Bytes.u16
import java.nio.charset.Charset

/**
 * The MOBI header block of record 0 — every field the reader needs.
 *
 * Field offsets are positions in the record; fields that lie beyond
 * 16 + header length (short headers) resolve to −1.
 */
class MobiHeader(record: ByteArray) {
    /**
     * Bytes 0–15 are the PalmDOC header; the MOBI magic follows at offset 16.
     */
    val compression: Int = record.u16(0) // 1 none, 2 PalmDOC, 17480 HUFF/CDIC
    val textLength: Int = record.index(4) // uncompressed text bytes
    val textRecords: Int = record.u16(8) // number of text records
    val encryption: Int = record.u16(12) // non-zero = DRM

    val headerLength: Int
    val mobiType: Int
    val encoding: Int // 1252 cp1252, anything else utf-8
    val version: Int // 8 and up: KF8

    val fullName: String
    val firstImage: Int // record index of the first image record
    val huffRecord: Int
    val huffCount: Int
    val trailerFlags: Int
    val ncxIndex: Int

    // KF8 section (-1 unless the header is a long version 8 header).
    val fdstIndex: Int
    val fdstCount: Int
    val fragIndex: Int
    val skelIndex: Int
    val guideIndex: Int

    val exth: Exth

    init {
        if (!record.startsWith("MOBI", 16)) {
            throw MobiException("not a MOBI file (record 0 has no MOBI header)")
        }
        headerLength = record.index(20)
        // The length counts from the magic at 16, so 16 + length must fit in the record. 24 is the
        // least that covers the version at 36–39 (16 + 24 = 40).
        if (headerLength < 24 || 16 + headerLength > record.size) {
            throw MobiException("the file is damaged (MOBI header length $headerLength)")
        }
        mobiType = record.index(24)
        encoding = record.index(28)
        version = record.index(36)

        /** A header field is valid only when the header is long enough to contain it. */
        fun field(offset: Int): Int =
            if (16 + headerLength >= offset + 4) record.index(offset) else Bytes.NONE

        val fnOffset = field(84)
        val fnLength = field(88)
        // The name is read only when it lies wholly inside the record. Otherwise it is empty, so
        // callers fall back to other titles.
        fullName = if (fnOffset > 0 && fnLength > 0 && fnOffset + fnLength <= record.size) {
            String(record, fnOffset, fnLength, charset(encoding)).trim()
        } else {
            ""
        }

        firstImage = field(108)
        huffRecord = field(112)
        huffCount = field(116)
        val exthFlags = field(128)
        // Before version 5, or when the field is absent, the flags count as zero.
        trailerFlags = if (version >= 5) field(240).takeIf { it != Bytes.NONE } ?: 0 else 0
        // field(244) needs a headerLength of at least 232 (16 + 232 = 248); shorter headers give
        // −1.
        ncxIndex = field(244)

        // 264 covers the last KF8 field read, the guide index at 260–263.
        val longHeader = version >= 8 && headerLength + 16 >= 264
        fdstIndex = if (longHeader) field(192) else Bytes.NONE
        fdstCount = if (longHeader) field(196) else Bytes.NONE
        fragIndex = if (longHeader) field(248) else Bytes.NONE
        skelIndex = if (longHeader) field(252) else Bytes.NONE
        guideIndex = if (longHeader) field(260) else Bytes.NONE

        // Flag bit 0x40 marks an EXTH block, which starts right after the MOBI header at 16 +
        // headerLength.
        exth = if (exthFlags != Bytes.NONE && exthFlags and 0x40 != 0) {
            Exth.parse(record, headerLength + 16)
        } else {
            Exth.EMPTY
        }
    }

    val charset: Charset get() = charset(encoding)

    /** KF8 text: version 8 or higher with a skeleton index. */
    val isKf8: Boolean get() = version >= 8 && skelIndex != Bytes.NONE

    companion object {
        const val COMPRESSION_NONE = 1
        const val COMPRESSION_PALMDOC = 2
        const val COMPRESSION_HUFFCDIC = 17480

        fun charset(code: Int): Charset = when (code) {
            1252 -> Charset.forName("windows-1252")
            else -> Charsets.UTF_8
        }
    }
}
