package com.dorlarex.reader.engine.mobi

/**
 * The variable width numbers that MOBI records are full of. A number
 * is seven bits to the byte, most significant first. In the forward
 * form a number sets the top bit on its last byte, so a reader knows
 * where the number ends; it is capped at eight bytes. In the backward
 * form a number sets the top bit on its first byte, and it is read
 * from the end of the record towards the front; it is capped at four
 * bytes.
 */
object Varint {

    /** Reads a forward number at [at], returning the value and the offset that follows it. */
    fun forward(b: ByteArray, at: Int): Pair<Long, Int> {
        var value = 0L
        var pos = at
        // Eight bytes carry at most 56 bits, which fits in a Long.
        repeat(8) {
            if (pos >= b.size) throw MobiException("the file is damaged (an index number runs past its record)")
            val byte = b[pos++].toInt() and 0xFF
            // Bytes 0x01 0x85 read as (1 shl 7) or 5 = 133, ending at the 0x85.
            value = (value shl 7) or (byte and 0x7F).toLong()
            if (byte and 0x80 != 0) return value to pos
        }
        throw MobiException("the file is damaged (an index number is too long)")
    }

    /**
     * Reads a backward number whose last byte sits just before [end],
     * which is how trailing data is recorded. It stops at the start of
     * the array rather than failing.
     */
    fun backward(b: ByteArray, end: Int): Long {
        var value = 0L
        var shift = 0
        var pos = end
        // Four bytes carry at most 28 bits.
        repeat(4) {
            if (pos <= 0) return value
            // Left sign-extended; the 0x7F and 0x80 masks give the same bits either way.
            val byte = b[--pos].toInt()
            // Reading ...0x81 0x05 from the end takes 0x05 first, then 0x81 shifted by 7, for 133.
            value = value or ((byte and 0x7F).toLong() shl shift)
            shift += 7
            if (byte and 0x80 != 0) return value
        }
        return value
    }
}
