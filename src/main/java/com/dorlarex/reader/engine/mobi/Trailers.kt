package com.dorlarex.reader.engine.mobi

/**
 * The bytes that trail a text record's payload, as the header's
 * trailer flags describe them.
 */
object Trailers {

    /** Where a record's payload ends, given the header's trailer flags. */
    fun payloadLength(record: ByteArray, flags: Int): Int {
        var length = record.size
        // Each of bits 15 down to 1 marks a trailer whose size is a
        // backward number at the end of what is left. A size larger
        // than what is left leaves nothing of the payload.
        for (bit in 15 downTo 1) {
            // Bits are taken highest first, so the highest bit's trailer sits at the very end of
            // the record and bit 0's nearest the payload.
            if (flags and (1 shl bit) != 0) {
                // Once nothing is left, the remaining flags are not read.
                if (length <= 0) return length
                val size = Varint.backward(record, length)
                // The size is compared as a Long, so a large value empties the payload rather than
                // overflowing toInt.
                length = if (size <= length) length - size.toInt() else 0
            }
        }
        // Bit 0 marks a trailer whose size is the low two bits of the
        // last byte, plus one.
        if (flags and 1 != 0) {
            if (length <= 0) return length
            // A last byte of 0x06 gives 0x02 + 1 = 3 trailing bytes.
            val size = (record[length - 1].toInt() and 0x03) + 1
            length = if (size <= length) length - size else 0
        }
        return length
    }

    /** The record's text with its trailing bytes cut off. */
    fun strip(record: ByteArray, flags: Int): ByteArray =
        record.copyOfRange(0, payloadLength(record, flags))
}
