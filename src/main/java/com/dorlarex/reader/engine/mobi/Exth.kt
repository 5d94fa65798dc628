package com.dorlarex.reader.engine.mobi

import java.nio.charset.Charset

/**
 * The EXTH block of a MOBI header: a list of typed metadata records.
 *
 * Each record is a type, a length that counts its own 8 bytes, and the bytes.
 */
class Exth private constructor(private val records: List<Pair<Int, ByteArray>>) {

    /**
     * In file order, with repeated types kept.
     */
    fun all(type: Int): List<ByteArray> = records.filter { it.first == type }.map { it.second }

    fun first(type: Int): ByteArray? = records.firstOrNull { it.first == type }?.second

    fun text(type: Int, charset: Charset): String? =
        first(type)?.toString(charset)?.trim()?.takeIf { it.isNotEmpty() }

    fun texts(type: Int, charset: Charset): List<String> =
        all(type).map { it.toString(charset).trim() }.filter { it.isNotEmpty() }.distinct()

    fun int(type: Int): Int? =
        first(type)?.takeIf { it.size == 4 }?.let { Bytes.index(it, 0) }?.takeIf { it != Bytes.NONE }

    companion object {
        const val AUTHOR = 100
        const val KF8_BOUNDARY = 121
        const val COVER_OFFSET = 201
        const val THUMB_OFFSET = 202
        const val TITLE = 503

        val EMPTY = Exth(emptyList())

        /**
         * Parses the block at [at] in [record], or returns an empty [Exth] if the block is not
         * present.
         */
        fun parse(record: ByteArray, at: Int): Exth {
            if (!Bytes.startsWith(record, "EXTH", at)) return EMPTY

            val records = ArrayList<Pair<Int, ByteArray>>()
            // An absent count, NONE, gives an empty loop.
            val count = Bytes.index(record, at + 8)
            var p = at + 12
            for (n in 0 until count) {
                // A truncated block keeps the records read so far.
                if (p + 8 > record.size) break
                val type = Bytes.index(record, p)
                val length = Bytes.index(record, p + 4)
                // Any length of 8 or more moves p forward, so the loop cannot stall.
                if (length < 8 || p + length > record.size) break     // corrupt: stop
                // The payload leaves out the 8-byte header, so a length of 12 gives 4 bytes.
                records += type to record.copyOfRange(p + 8, p + length)
                p += length
            }
            return Exth(records)
        }
    }
}
