package com.dorlarex.feeds.core.sync

import com.dorlarex.feeds.core.feed.Json
import com.dorlarex.feeds.core.feed.JsonException

import kotlin.math.abs

/** Comparator for remote ids: ids that both parse as integers compare
 *  numerically, a numeric id comes before one that is not, and the rest fall
 *  back to lexicographic order; either way the larger id comes first. */
internal val NEWEST_ID_FIRST = Comparator { a: String, b: String ->
    val ai = a.toBigIntegerOrNull()
    val bi = b.toBigIntegerOrNull()
    // Only when both ids parse are they compared as numbers, so "10" precedes "9"; "a10" vs "a9"
    // compare as strings, so "a9" precedes "a10".
    if (ai != null && bi != null) bi.compareTo(ai)
    else if (ai != null || bi != null) (if (ai != null) -1 else 1)
    else b.compareTo(a)
}

/** Parses a server answer as JSON. An answer that is not JSON surfaces as a
 *  SyncException with status 0 instead of a raw parser error. */
internal fun parseJson(text: String, service: String): Any? = try {
    Json.parse(text)
} catch (e: JsonException) {
    throw SyncException(0, "$service sent an answer that is not JSON (${e.message})")
}

/** Tolerant field accessors: untyped trees with type checks, so an unexpected
 *  field shape degrades to an empty value. */
@Suppress("UNCHECKED_CAST")
internal fun Any?.asObj(): Map<String, Any?> = this as? Map<String, Any?> ?: emptyMap()
@Suppress("UNCHECKED_CAST")
internal fun Any?.asList(): List<Any?> = this as? List<Any?> ?: emptyList()
internal fun Any?.asText(): String = when (this) {
    null -> ""
    is String -> this
    is Long -> toString()
    is Double -> if (this == kotlin.math.floor(this) && !isInfinite() && abs(this) < 1e18)
        // Whole doubles print without ".0", e.g. 42.0 gives "42"; the 1e18 bound keeps toLong
        // within Long range.
        toLong().toString() else toString()
    is Boolean -> toString()
    else -> "" // containers are not scalar text
}
/**
 * Doubles truncate toward zero, e.g. 3.9 gives 3; strings are trimmed first, so " 12 " gives 12;
 * other shapes give null.
 */
internal fun Any?.asLong(): Long? = when (this) {
    is Long -> this
    is Double -> toLong()
    is String -> trim().toLongOrNull()
    else -> null
}
internal fun Map<String, Any?>.text(key: String): String = this[key].asText()
internal fun Map<String, Any?>.obj(key: String): Map<String, Any?> = this[key].asObj()
internal fun Map<String, Any?>.list(key: String): List<Any?> = this[key].asList()
