package com.dorlarex.reader.engine.mobi

import java.io.ByteArrayOutputStream

/**
 * HUFF/CDIC decompression.
 *
 * A code is looked up by the 8 bits it starts with. The lookup entry either gives the code's
 * length and value directly, or tells from which length onward to search the table of minimum
 * codes. The resulting symbol selects an entry in one of the CDIC dictionary records.
 */
class HuffCdic(huff: ByteArray, dictionaries: List<ByteArray>) {

    // 256 entries: (codeLength in the low 5 bits, a value in the bits from 8 up, a flag in bit 7)
    private val lookup = IntArray(256)

    // minCode[len] is the smallest code of that length, left-justified to 32 bits.
    // maxCode[len] is the value stored for that length.
    private val minCode = LongArray(33)
    /**
     * Index 0 is unused; lengths run from 1 to 32.
     */
    private val maxCode = LongArray(33)

    private val cdics: List<ByteArray>
    private val slotBits: Int          // how many bits of a symbol select within a dictionary

    init {
        if (!Bytes.startsWith(huff, "HUFF")) {
            throw MobiException("the file is damaged (the Huffman record is missing)")
        }

        val lookupOffset = Bytes.index(huff, 8)
        val codeOffset = Bytes.index(huff, 12)
        // The lookup table is 256 entries of 4 bytes (1024 bytes), and the code table is 32 pairs
        // of 8 bytes (256 bytes).
        if (lookupOffset < 0 || codeOffset < 0 || lookupOffset + 1024 > huff.size || codeOffset + 256 > huff.size) {
            throw MobiException("the file is damaged (the Huffman tables are out of range)")
        }

        for (i in 0 until 256) lookup[i] = Bytes.u32(huff, lookupOffset + i * 4).toInt()

        for (len in 1..32) {
            val at = codeOffset + (len - 1) * 8
            val min = Bytes.u32(huff, at)
            // Everything left-justified to 32 bits, so that one comparison works for any length.
            minCode[len] = min shl (32 - len) and 0xFFFFFFFFL
            maxCode[len] = Bytes.u32(huff, at + 4)
        }

        if (dictionaries.isEmpty() || !Bytes.startsWith(dictionaries[0], "CDIC")) {
            throw MobiException("the file is damaged (the Huffman dictionaries are missing)")
        }
        cdics = dictionaries
        slotBits = Bytes.index(dictionaries[0], 12)
        // The 1..30 range keeps the entry mask in a Long and the entry number within an Int.
        if (slotBits !in 1..30) {
            throw MobiException("the file is damaged (dictionary code length $slotBits)")
        }
    }

    fun decode(data: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(maxOf(4096, data.size * 4))
        expand(data, out, 0)
        return out.toByteArray()
    }

    private fun expand(data: ByteArray, out: ByteArrayOutputStream, depth: Int) {
        // A damaged file can make a dictionary entry refer to itself; the depth limit ends that.
        if (depth > 32) {
            throw MobiException("the file is damaged (a dictionary entry refers to itself)")
        }

        val bits = data.size * 8L
        var consumed = 0L

        while (consumed < bits) {
            val window = window(data, consumed)
            // The top 8 bits of the window select the lookup entry.
            val entry = lookup[(window ushr 24).toInt()]

            var length = entry and 0x1F
            var code = (entry ushr 8).toLong()
            // With bit 7 set, the entry's length and value are final.
            val found = entry and 0x80 == 0x80

            if (!found) {
                // The entry gives no complete code: search the lengths, shortest first.
                if (length < 1) length = 1
                var k = length
                // The first length whose left-justified minimum the window reaches is the code's
                // length.
                while (k <= 32 && window < minCode[k]) k++
                if (k > 32) throw MobiException("the file is damaged (a Huffman code has no length)")
                length = k
                code = maxCode[length]
            }

            if (length == 0) {
                throw MobiException("the file is damaged (a Huffman code has no length)")
            }
            val len = length.toLong()
            // Fewer bits remain than the code needs, so they are trailing padding.
            if (len > bits - consumed) break       // the final code, padded with zero bits
            consumed += len

            // The top length bits of the window are the code; for example, value 9 minus code 5
            // (101) gives symbol 4.
            val symbol = code - (window ushr (32 - length))
            if (symbol < 0) {
                throw MobiException("the file is damaged (a Huffman code is out of its range)")
            }

            slice(symbol, out, depth)
            // Recursive writes go into the same stream, so this bounds the whole record, checked
            // once per symbol.
            if (out.size() > MAX_OUT) {
                throw MobiException("the file is damaged (a text record expands past $MAX_OUT bytes)")
            }
        }
    }

    /**
     * Appends the dictionary entry that a symbol refers to.
     *
     * The top bits of the symbol pick the CDIC record, the low [slotBits] bits the entry in it.
     * An entry whose length has the high bit set is a literal; otherwise it is compressed itself
     * and is decoded recursively.
     */
    private fun slice(symbol: Long, out: ByteArrayOutputStream, depth: Int) {
        // For example, slotBits 10 and symbol 2050 give dictionary 2, entry 2.
        val dictionary = (symbol ushr slotBits).toInt()
        val code = (symbol and ((1L shl slotBits) - 1)).toInt()

        if (dictionary >= cdics.size) {
            throw MobiException("the file is damaged (dictionary $dictionary does not exist)")
        }
        val cdic = cdics[dictionary]
        val total = Bytes.index(cdic, 8)
        if (code >= total) {
            throw MobiException("the file is damaged (dictionary entry $code of $total)")
        }

        // The entry list is a sequence of 16-bit offsets.
        val offset = Bytes.u16(cdic, 16 + code * 2)
        val length = Bytes.u16(cdic, 16 + offset)
        // The low 15 bits are the byte count; slice throws if they run past the record.
        val stored = Bytes.slice(cdic, 18 + offset, 18 + offset + (length and 0x7FFF))

        if (length and 0x8000 != 0) {
            out.write(stored)
        } else {
            expand(stored, out, depth + 1)
        }
    }

    /** The next 32 bits at [pos], bit-aligned, never reading past the end of the data. */
    private fun window(data: ByteArray, pos: Long): Long {
        // For example, pos 13 gives byte 1, bit 5.
        val byte = (pos ushr 3).toInt()
        val shift = (pos and 7L).toInt()
        var block = 0L
        for (i in 0 until 5) {
            val at = byte + i
            // Bytes past the end read as zero.
            val b = if (at < data.size) data[at].toLong() and 0xFF else 0L
            block = (block shl 8) or b
        }
        // Of the 40 bits read, shifting by 8 - shift drops the unwanted low bits, and the mask
        // keeps 32.
        return (block ushr (8 - shift)) and 0xFFFFFFFFL
    }

    companion object {
        /**
         * 1 MiB, 1048576 bytes.
         */
        const val MAX_OUT = 1 shl 20
    }
}
