package com.dorlarex.reader.engine.mobi

/**
 * Big-endian reads from MOBI records. A read outside the array throws [MobiException] rather
 * than handing back junk.
 */
object Bytes {

    fun u8(b: ByteArray, at: Int): Int {
        if (at < 0 || at >= b.size)
            throw MobiException("the file is truncated (byte $at of ${b.size})")
        // The mask makes the signed byte unsigned, 0..255.
        return b[at].toInt() and 0xFF
    }

    fun u16(b: ByteArray, at: Int): Int =
        (u8(b, at) shl 8) or u8(b, at + 1)

    /**
     * Long, because values up to 0xFFFFFFFF do not fit an Int.
     */
    fun u32(b: ByteArray, at: Int): Long =
        (u16(b, at).toLong() shl 16) or u16(b, at + 2).toLong()

    /** A 32-bit value used as an index. `-1` means "there is none". */
    fun index(b: ByteArray, at: Int): Int {
        // For example, 0xFFFFFFFF becomes NONE.
        val v = u32(b, at)
        // Anything this large is not an index into a book; treat it as absent rather than make
        // every caller defend against a negative array size derived from it.
        return if (v > Int.MAX_VALUE) NONE else v.toInt()
    }

    fun ascii(b: ByteArray, at: Int, len: Int): String {
        // Returns "" instead of throwing, so startsWith gives false on short data.
        if (at < 0 || len < 0 || at + len > b.size) return ""
        return String(b, at, len, Charsets.ISO_8859_1)
    }

    fun startsWith(b: ByteArray, magic: String, at: Int = 0): Boolean =
        b.size >= at + magic.length && ascii(b, at, magic.length) == magic

    /** The same reads as members of the record, for `record.u16(0)`. */
    @JvmName("u16Of") fun ByteArray.u16(at: Int): Int = u16(this, at)

    @JvmName("indexOf") fun ByteArray.index(at: Int): Int = index(this, at)

    @JvmName("asciiOf") fun ByteArray.ascii(at: Int, len: Int): String = ascii(this, at, len)

    @JvmName("startsWithOf") fun ByteArray.startsWith(magic: String, at: Int = 0): Boolean = startsWith(this, magic, at)

    fun slice(b: ByteArray, from: Int, to: Int): ByteArray {
        if (from < 0 || to > b.size || from > to)
            throw MobiException("the file is truncated (bytes $from to $to of ${b.size})")
        return b.copyOfRange(from, to)
    }

    const val NONE = -1
}
