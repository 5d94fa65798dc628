package com.dorlarex.reader.engine.mobi

import java.nio.charset.Charset

/**
 * Reads a MOBI index, the records the file uses for its table of
 * contents and its navigation.
 *
 * An index starts with an INDX header record. The header's length
 * points at a table of TAGX control entries, which describe the
 * fields each entry of the index holds. The entry records follow the
 * index header record, each an INDX record whose IDXT table lists
 * where its entries start, and the entries are packed with values
 * written as MOBI numbers.
 *
 * Some of those values are not numbers but offsets into a CNCX
 * record of length-prefixed strings, which follow the entry records.
 * CNCX offsets are written as `record * 65536 + offset`.
 */
class MobiIndex(
    /** Every entry of the index, in the order the file stores it. */
    val entries: List<IndexEntry>,
    private val cncx: List<ByteArray>,
    private val charset: Charset
) {
    /**
     * Follows a CNCX offset and returns the string it points at, or
     * the empty string when it points outside the available records.
     */
    fun string(offset: Long?): String {
        val value = offset ?: return ""
        if (value < 0) return ""
        // The top 16 bits pick the CNCX record and the low 16 bits the byte within it; 0x00020010
        // is record 2, byte 16.
        val record = value ushr 16
        if (record >= cncx.size) return ""
        val data = cncx[record.toInt()]
        val within = (value and 0xFFFF).toInt()
        if (within >= data.size) return ""
        return try {
            val (length, start) = Varint.forward(data, within)
            // A length running past the record is cut at its end, so a truncated string comes back
            // shortened rather than empty.
            val end = minOf(data.size.toLong(), start + length).toInt()
            String(data, start, end - start, charset)
        } catch (e: MobiException) {
            ""
        }
    }

    /**
     * controlByte counts the TAGX end-flag entries seen before this tag, so it is an index into
     * the entry's control bytes.
     */
    private class Tag(
        val id: Int,
        val values: Int,
        val mask: Int,
        /** Which byte of each entry's control area the tag is read from. */
        val controlByte: Int
    )

    companion object {
        val EMPTY: MobiIndex = MobiIndex(emptyList(), emptyList(), Charsets.UTF_8)

        /**
         * Reads the MOBI index that starts at record [at], or returns
         * an empty index when [at] holds no index. A file is not
         * required to have an index, so this never throws for a
         * missing one.
         */
        fun read(db: PalmDb, at: Int): MobiIndex {
            // At -1 means the header names no index.
            if (at == Bytes.NONE || !db.has(at)) return EMPTY
            if (db.tag(at) != "INDX") return EMPTY
            return try {
                // Any failure that escapes parse, such as a missing entry record, empties the
                // whole index, entries already read included.
                parse(db, at)
            } catch (e: MobiException) {
                EMPTY
            }
        }

        private fun parse(db: PalmDb, at: Int): MobiIndex {
            val header = db.record(at)
            // The index header's length, which is where its TAGX table starts.
            val tagxAt = Bytes.index(header, 0x4)
            val entryCount = Bytes.index(header, 0x18)
            val encoding = Bytes.index(header, 0x1C)
            // A header shorter than 0x38 bytes has no CNCX count, so it is taken as none.
            val cncxCount = if (header.size >= 0x38) Bytes.index(header, 0x34) else 0
            val charset = MobiHeader.charset(encoding)
            if (!Bytes.startsWith(header, "TAGX", tagxAt)) return EMPTY
            val tags = tagTable(header, tagxAt)
            // The TAGX table is "TAGX", its length at +4, the control byte count at +8, and tag
            // entries from +0xC.
            val controlBytes = Bytes.index(header, tagxAt + 8)
            val entries = ArrayList<IndexEntry>()
            // Entry records are not anchored at a fixed header size, so
            // each one is walked by its own IDXT table, in order.
            for (recordIndex in 1..entryCount) {
                val record = db.record(at + recordIndex)
                // Stopping early here does not move the CNCX records, which are still placed after
                // entryCount records.
                if (!Bytes.startsWith(record, "INDX")) break
                readEntries(record, tags, controlBytes, charset, entries)
            }
            val cncx = buildList {
                for (recordIndex in 0 until maxOf(0, cncxCount)) {
                    // The CNCX records follow the header and every entry record; with at = 100 and
                    // entryCount = 2 they are 103 and 104.
                    val slot = at + 1 + entryCount + recordIndex
                    // Fewer CNCX records than counted keeps those present; offsets into the rest
                    // read as the empty string.
                    if (!db.has(slot)) break
                    add(db.record(slot))
                }
            }
            return MobiIndex(entries, cncx, charset)
        }

        /** Reads a TAGX table: a header, then four-byte control entries. */
        private fun tagTable(head: ByteArray, at: Int): List<Tag> {
            // The TAGX length is counted from the start of "TAGX", not from its entries.
            val end = at + Bytes.index(head, at + 0x4)
            val tags = ArrayList<Tag>()
            var pos = at + 0xC
            var controlByte = 0
            // Bounded by the header too, so a length that overstates the table stops at the end of
            // the array.
            while (pos + 4 <= end && pos + 4 <= head.size) {
                val id = Bytes.u8(head, pos)
                val values = Bytes.u8(head, pos + 1)
                val mask = Bytes.u8(head, pos + 2)
                val endFlag = Bytes.u8(head, pos + 3)
                // An end flag moves later tags to the next control byte; tags A, B, an end flag,
                // then C read A and B from byte 0 and C from byte 1.
                if (endFlag != 0) {
                    controlByte += 1
                } else {
                    tags.add(Tag(id, values, mask, controlByte))
                }
                pos += 4
            }
            return tags
        }

        private fun readEntries(
            rec: ByteArray,
            tags: List<Tag>,
            controlBytes: Int,
            charset: Charset,
            out: MutableList<IndexEntry>
        ) {
            val startOfEntries = Bytes.index(rec, 0x14)
            val entryCount = Bytes.index(rec, 0x18)
            if (!Bytes.startsWith(rec, "IDXT", startOfEntries)) return
            // IDXT is its four byte tag followed by one two-byte entry offset per entry.
            fun offsetAt(i: Int): Int = Bytes.u16(rec, startOfEntries + 4 + 2 * i)
            for (i in 0 until entryCount) {
                val start = offsetAt(i)
                try {
                    // Only this record stops on a failure; parse goes on to the next entry record.
                    out.add(entry(rec, start, tags, controlBytes, charset))
                } catch (e: MobiException) {
                    // The entries read so far are kept; this record is where
                    // a damaged or truncated file trips the index up.
                    return
                }
            }
        }

        private fun entry(
            rec: ByteArray,
            start: Int,
            tags: List<Tag>,
            controlBytes: Int,
            charset: Charset
        ): IndexEntry {
            // The entry opens with a byte that gives its label's length.
            val labelStart = start + 1
            // The length is a single byte, so a label is at most 255 bytes.
            val labelLength = Bytes.u8(rec, start)
            val labelEnd = labelStart + labelLength
            val label = String(Bytes.slice(rec, labelStart, labelEnd), charset)
            // A failure here is caught in readEntries and ends that record's entries.
            if (controlBytes < 0 || controlBytes > rec.size - labelEnd) {
                throw MobiException("the file is damaged (an index entry's control bytes run past its record)")
            }
            val controls = IntArray(controlBytes) { Bytes.u8(rec, labelEnd + it) }
            var cursor = labelEnd + controlBytes
            val values = LinkedHashMap<Int, List<Long>>()
            for (tag in tags) {
                // A tag we have no control byte for ends the tags read here.
                if (tag.controlByte >= controlBytes) break
                val masked = controls[tag.controlByte] and tag.mask
                if (masked == 0) continue
                val numbers = ArrayList<Long>()
                // With mask 0x0C and control byte 0x08, masked is 0x08 and shift 2, so 2 * values
                // numbers follow.
                val shift = Integer.numberOfTrailingZeros(tag.mask)
                // A single-bit mask set means exactly one group of values.
                val multiBit = Integer.bitCount(tag.mask) != 1
                if (multiBit && masked == tag.mask) {
                    // A full multi-bit mask means a byte count comes first.
                    val (byteCount, afterCount) = Varint.forward(rec, cursor)
                    cursor = afterCount
                    // The byte count bounds the loop but not a number's width, so the last number
                    // may end past end.
                    val end = cursor + byteCount.toInt()
                    while (cursor < end) {
                        val (v, next) = Varint.forward(rec, cursor)
                        cursor = next
                        numbers.add(v)
                    }
                } else {
                    val shifted = if (multiBit) masked shr shift else 1
                    val count = shifted * tag.values
                    repeat(count) {
                        val (v, next) = Varint.forward(rec, cursor)
                        cursor = next
                        numbers.add(v)
                    }
                }
                // A repeated tag id replaces the earlier values and keeps the first id's position
                // in the map.
                values[tag.id] = numbers
            }
            return IndexEntry(label, values)
        }
    }
}
