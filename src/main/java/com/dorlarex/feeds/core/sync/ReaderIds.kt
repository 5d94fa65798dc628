package com.dorlarex.feeds.core.sync

object ReaderIds {

    const val PREFIX = "tag:google.com,2005:reader/item/"

    /** The short unsigned-decimal form of an item id, from the long hex form or a signed decimal. */
    fun toShort(id: String): String {
        val trimmed = id.trim()
        if (trimmed.startsWith(PREFIX)) {
            val hex = trimmed.removePrefix(PREFIX)
            // Anything that is not 1 to 16 hex digits comes back as the stripped tail, unchanged.
            if (hex.length !in 1..16) return hex
            if (hex.any { Character.digit(it, 16) < 0 }) return hex
            // For example, "ffffffffffffffff" gives "18446744073709551615".
            return java.lang.Long.toUnsignedString(java.lang.Long.parseUnsignedLong(hex, 16))
        }
        if (trimmed.isEmpty()) return trimmed
        // A negative decimal is the signed reading of an unsigned id.
        val negative = trimmed[0] == '-' && trimmed.length > 1 && trimmed.drop(1).all { it in '0'..'9' }
        if (!negative && !trimmed.all { it in '0'..'9' }) return trimmed
        // "-1" reads as 18446744073709551615. Unsigned decimals past 64 bits come back unchanged.
        val value = if (negative) {
            trimmed.toLongOrNull()
        } else {
            runCatching { java.lang.Long.parseUnsignedLong(trimmed) }.getOrNull()
        }
        return value?.let { java.lang.Long.toUnsignedString(it) } ?: trimmed
    }

    /** The long tagged form of an item id, with the number as 16 hex digits. */
    fun toLong(id: String): String {
        val short = toShort(id)
        if (short.isEmpty() || !short.all { it in '0'..'9' }) return "$PREFIX$short"
        val value = short.toULongOrNull() ?: return "$PREFIX$short"
        // For example, "255" becomes the prefix plus "00000000000000ff".
        return PREFIX + value.toString(16).padStart(16, '0')
    }
}
