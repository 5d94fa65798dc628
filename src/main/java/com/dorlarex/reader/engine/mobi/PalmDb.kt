package com.dorlarex.reader.engine.mobi

/**
 * Reads the Palm database container that a MOBI file is built on.
 *
 * A database is a 78 byte header holding its name and counters,
 * followed by a record list of 8 byte entries that each point at one
 * record.
 */
class PalmDb(private val data: ByteArray) {
    /** The database name as it appears in the header. */
    val name: String

    /** The four byte type, such as BOOK or TEXt. */
    val type: String

    /** The four byte creator, such as MOBI. */
    val creator: String

    /** Where each record starts in [data]. */
    private val offsets: IntArray

    init {
        if (data.size < 80) throw MobiException("not a MOBI file (too short for a Palm database header)")
        // The name field is 32 bytes padded with NUL, so it is cut at the first one.
        name = Bytes.ascii(data, 0, 32).substringBefore('\u0000').trim()
        type = Bytes.ascii(data, 60, 4)
        creator = Bytes.ascii(data, 64, 4)
        // The count is 16 bits, so 78 + 8 * 65535 = 524358 at most and the size check below cannot
        // overflow.
        val count = Bytes.u16(data, 76)
        if (count == 0) throw MobiException("not a MOBI file (no records)")
        // Each entry is 8 bytes and starts at 78, so the list is done
        // at 78 + 8 * count. A count that runs past the end of the
        // file is a damaged or hostile header, and there is no sound
        // way to read it whole.
        if (78 + count * 8 > data.size) {
            throw MobiException("not a MOBI file (a record list of $count entries does not fit in ${data.size} bytes)")
        }
        // Only the first four bytes of each 8 byte entry, the record offset, are read.
        offsets = IntArray(count) { Bytes.index(data, 78 + it * 8) }
        // Records are cut from these offsets, so their order is checked
        // once here rather than when one is read.
        for (i in offsets.indices) {
            // An offset equal to the file size is allowed and gives an empty last record.
            if (offsets[i] < 0 || offsets[i] > data.size) {
                throw MobiException("the file is truncated (record $i starts past the end)")
            }
            // Equal offsets are allowed and give an empty record; this order keeps copyOfRange in
            // record from failing.
            if (i > 0 && offsets[i] < offsets[i - 1]) {
                throw MobiException("the file is damaged (record $i starts before record ${i - 1})")
            }
        }
    }

    /** How many records the database holds. */
    val size: Int get() = offsets.size

    /** Whether a record exists at [index]. */
    fun has(index: Int): Boolean = index in 0 until offsets.size

    /** A copy of the raw record at [index]. */
    fun record(index: Int): ByteArray {
        if (!has(index)) throw MobiException("the file is damaged (record $index of ${offsets.size} does not exist)")
        // The last record runs to the end of the file.
        val end = if (index + 1 < offsets.size) offsets[index + 1] else data.size
        return data.copyOfRange(offsets[index], end)
    }

    /** The byte length of the record at [index], or 0 when it is missing. */
    fun recordLength(index: Int): Int {
        if (!has(index)) return 0
        val end = if (index + 1 < offsets.size) offsets[index + 1] else data.size
        return end - offsets[index]
    }

    /** The four byte tag at the start of the record, or the empty string. */
    fun tag(index: Int): String {
        // A record shorter than four bytes has no tag and reads as the empty string.
        if (!has(index) || recordLength(index) < 4) return ""
        return Bytes.ascii(data, offsets[index], 4)
    }
}
