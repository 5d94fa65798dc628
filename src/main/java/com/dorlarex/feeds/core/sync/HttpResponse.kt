package com.dorlarex.feeds.core.sync

/**
 * Header names are folded to lowercase once; names differing only in case collapse into one, and
 * the last listed wins.
 */
class HttpResponse(val status: Int, val body: String, headers: Map<String, List<String>> = emptyMap()) {

    // Lowercased once, so every lookup is case-insensitive without re-folding per call.
    private val byName: Map<String, List<String>> =
        headers.entries.associate { it.key.lowercase() to it.value }

    /** First value of [name], case-insensitively, or null. */
    fun header(name: String): String? = byName[name.lowercase()]?.firstOrNull()

    /** All values of [name], case-insensitively. */
    fun headers(name: String): List<String> = byName[name.lowercase()].orEmpty()
}
