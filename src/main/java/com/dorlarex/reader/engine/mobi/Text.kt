package com.dorlarex.reader.engine.mobi

import java.io.ByteArrayOutputStream

/**
 * Joins the text of a MOBI book.
 *
 * The body text is stored as a run of records behind the record the
 * header points at. Each has its trailing bytes cut off, then is
 * decompressed.
 */
object Text {

    /**
     * Returns the whole text, decoded from [db] with [header]. The
     * text is returned as bytes rather than a string.
     */
    fun unpack(db: PalmDb, header: MobiHeader, base: Int): ByteArray {
        // An encrypted book has no text to read without its key.
        if (header.encryption != 0) {
            throw MobiException("this book is encrypted (DRM)")
        }
        // Compression 1 is stored text, 2 is PalmDoc, and 17480 selects the HuffCdic decoder.
        val cdic = when (header.compression) {
            MobiHeader.COMPRESSION_NONE, MobiHeader.COMPRESSION_PALMDOC -> null
            MobiHeader.COMPRESSION_HUFFCDIC -> {
                // The first Huffman record is the dictionary and the rest are its indexes, so at
                // least two are needed.
                if (header.huffRecord == Bytes.NONE || header.huffCount < 2) {
                    throw MobiException("the file is damaged (no Huffman records)")
                }
                // Record numbers from the header are relative to base.
                val dictionary = db.record(header.huffRecord + base)
                val dictionaryIndexes = (1 until header.huffCount).map { db.record(it + header.huffRecord + base) }
                HuffCdic(dictionary, dictionaryIndexes)
            }
            else -> throw MobiException("unknown text compression ${header.compression}")
        }

        // The header's length only sizes the buffer, and no more than the records can hold (4096 bytes each).
        val out = ByteArrayOutputStream(minOf(maxOf(header.textLength, 0), header.textRecords * 4096) + 16)
        // Text records are numbered from 1, so record base itself is never read as text.
        for (recordIndex in 1..header.textRecords) {
            val offset = recordIndex + base
            if (!db.has(offset)) throw MobiException("the file is truncated (text record $recordIndex is missing)")
            // Trailers are cut before decompressing, because they are not part of the compressed
            // payload.
            var text = Trailers.strip(db.record(offset), header.trailerFlags)
            when (header.compression) {
                MobiHeader.COMPRESSION_NONE -> Unit
                MobiHeader.COMPRESSION_PALMDOC -> text = PalmDoc.decode(text)
                else -> text = cdic!!.decode(text)
            }
            out.write(text)
        }
        val decoded = out.toByteArray()
        // Only a positive length shorter than the output trims it; 0, a negative, or a longer
        // length keeps everything.
        if (header.textLength in 1 until decoded.size) return decoded.copyOf(header.textLength)
        // When the header gives no shorter length, what decompressed
        // is kept whole.
        return decoded
    }
}
