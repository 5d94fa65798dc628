package com.dorlarex.reader.engine.mobi

/**
 * PalmDoc decompression for MOBI text records.
 *
 * PalmDoc is a byte oriented LZ77 variant with a 2048 byte window
 * and 3 to 10 byte back references. Bytes 0x00 and 0x09-0x7F are
 * emitted verbatim, bytes 0x01-0x08 copy that many literal bytes that
 * follow, bytes 0x80-0xBF start a two byte back reference, and bytes
 * 0xC0-0xFF are a space followed by the byte XOR 0x80, which is how
 * space runs encode.
 *
 * A damaged or hostile record must not take the reader down with it,
 * so a back reference that points before the text is rejected, the
 * output is bounded, and the result is handed back at its final
 * length.
 */
object PalmDoc {

    /**
     * Inflates one PalmDoc record. The output buffer holds at most
     * [limit] bytes, 64 KiB by default, so a decompression bomb cannot
     * fill memory. Output that would overflow the buffer means a
     * corrupt record and fails loudly.
     */
     fun decode(data: ByteArray, limit: Int = 65536): ByteArray {
        // The buffer is eight times the input, at least 4096 and at most limit; a 4096 byte record
        // gets 32768, a 10000 byte one 65536.
        val out = ByteArray(minOf(limit, maxOf(4096, data.size * 8)))
        var len = 0

        fun put(b: Int) {
            if (len >= out.size) {
                throw MobiException("the file is damaged (a text record expands past $limit bytes)")
            }
            out[len++] = b.toByte()
        }

        var offset = 0
        while (offset < data.size) {
            // Masked with 0xFF so codes read as 0 to 255 rather than signed bytes.
            val code = data[offset++].toInt() and 0xFF
            when {
                code == 0 || code in 0x09..0x7F -> put(code)
                code in 1..8 -> {
                    // The whole literal run must lie inside the input.
                    if (offset + code > data.size) {
                        throw MobiException("the file is damaged (a text record ends inside a literal run)")
                    }
                    for (j in 0 until code) put(data[offset++].toInt() and 0xFF)
                }
                code in 0x80..0xBF -> {
                    if (offset >= data.size) {
                        throw MobiException("the file is damaged (a text record ends inside a back reference)")
                    }
                    // Bytes 0x80 0x1A give pair 0x801A: distance 3 and length 2 + 3 = 5; the mask
                    // drops the two marker bits, so a distance is at most 2047.
                    val pair = (code shl 8) or (data[offset++].toInt() and 0xFF)
                    val distance = (pair shr 3) and 0x07FF
                    val matchLength = (pair and 0x07) + 3
                    // A zero distance would read the slot about to be written.
                    if (distance == 0 || distance > len) {
                        throw MobiException("the file is damaged (a back reference points before the text)")
                    }
                    // May overlap the bytes it is copying, so the copy
                    // reads from the output as it grows, byte by byte.
                    for (j in 0 until matchLength) put(out[len - distance].toInt() and 0xFF)
                }
                else -> {
                    // 0xE1 becomes a space followed by 0x61.
                    put(0x20)
                    put(code xor 0x80)
                }
            }
        }
        // Trimmed to the bytes written, not the buffer's size.
        return out.copyOf(len)
    }
}
