package com.dorlarex.reader.engine.model

/** Access to binary resources referenced in the doc. */
fun interface Resources {
    fun read(href: String): ByteArray?

    companion object {
        // Default resolver: every lookup returns null.
        val NONE = Resources { null }
    }
}
