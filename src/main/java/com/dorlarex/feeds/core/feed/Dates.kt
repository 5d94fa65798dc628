package com.dorlarex.feeds.core.feed

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset

/**
 * Lenient, offset-first publication-date parsing. Returns `null` for input it can't parse.
 */
object Dates {

    private val WS = Regex("\\s+")
    private val COMMENT = Regex("\\([^)]*\\)")

    /**
     * UTC epoch-ms for an ISO‑8601, RFC‑822/2822/1123, asctime or US-style date, or `null` if the
     * text doesn't parse in any of them.
     */
    fun parse(s: String?): Long? {
        // Non-breaking spaces and parenthesised remarks like "(EST)" are removed and whitespace
        // runs collapsed, so the patterns only need to allow single spaces.
        val text = s?.replace('\u00A0', ' ')
            ?.replace(COMMENT, " ")?.trim()?.replace(WS, " ")
            ?.takeUnless { it.isEmpty() } ?: return null
        return try {
            // The first format that both matches and yields a known zone wins; a match whose zone
            // is unknown returns null and falls through to the next format.
            iso(text) ?: rfc(text) ?: asctime(text) ?: us(text)
        } catch (_: RuntimeException) {
            null // a value like 1900-02-30 failing to construct; an unparseable date is not fatal
        }
    }

    // Year, month and day, then an optional time (seconds and fraction optional),
    // then an optional zone.
    private val ISO = Regex(
        "(\\d{4})[-/]?(\\d{2})[-/]?(\\d{2})" +
        "(?:[Tt ]\\s*(\\d{1,2}):?(\\d{2})(?::?(\\d{2})(?:[.,](\\d+))?)?)?" +
        "\\s*(Z|z|UTC|GMT|UT|[+-]\\d{1,2}(?::?\\d{2})?)?"
    )

    private val RFC = Regex(
        "(?:[A-Za-z]+\\.?,?\\s*)?" +
        "(\\d{1,2})[\\s-]*([A-Za-z]{3,9})\\.?[\\s,-]*(\\d{2,4})" +
        "(?:\\s*,?\\s*(?:at\\s+)?(\\d{1,2}):(\\d{2})(?::(\\d{2})(?:[.,]\\d+)?)?\\s*([AaPp]\\.?[Mm]\\.?)?)?" +
        "\\s*$ZONE?"
    )

    private val ASCTIME = Regex(
        "(?:[A-Za-z]+,?\\s+)?([A-Za-z]{3,9})\\.?\\s+(\\d{1,2})\\s+(\\d{1,2}):(\\d{2})(?::(\\d{2})(?:[.,]\\d+)?)?" +
        "(?:\\s+$ZONE)?\\s+(\\d{4})"
    )

    private val US = Regex(
        "(?:[A-Za-z]+,?\\s+)?([A-Za-z]{3,9})\\.?\\s+(\\d{1,2})(?:st|nd|rd|th)?,?\\s+(\\d{4})" +
        "(?:\\s*,?\\s*(?:at\\s+)?(\\d{1,2}):(\\d{2})(?::(\\d{2})(?:[.,]\\d+)?)?\\s*([AaPp]\\.?[Mm]\\.?)?)?" +
        "\\s*$ZONE?"
    )

    private const val MONTH = "([A-Za-z]{3,9})\\.?"
    private const val TIME = "(\\d{1,2}):(\\d{2})(?::(\\d{2})(?:[.,]\\d+)?)?"
    /**
     * Being const, ZONE is already set when the patterns above are built. It accepts a name with
     * an optional offset ("GMT+5", "EST") or a bare offset ("-0800").
     */
    private const val ZONE = "([A-Za-z]{1,5}(?:\\s*[+-]\\d{1,2}(?::?\\d{2})?)?|[+-]\\d{1,2}(?::?\\d{2})?)"

    private val MONTHS = listOf(
        "jan", "feb", "mar", "apr", "may", "jun",
        "jul", "aug", "sep", "oct", "nov", "dec"
    )
    private val MONTH_NAMES = listOf(
        "january", "february", "march", "april", "may", "june",
        "july", "august", "september", "october", "november", "december"
    )

    private val NAMED = mapOf<String, Number>(
        "z" to 0, "gmt" to 0, "ut" to 0, "utc" to 0, "wet" to 0,
        "est" to -5, "edt" to -4, "cst" to -6, "cdt" to -5, "mst" to -7,
        "mdt" to -6, "pst" to -8, "pdt" to -7, "akst" to -9, "akdt" to -8,
        "hst" to -10, "ast" to -4, "adt" to -3, "nzst" to 12, "nzdt" to 13,
        "bst" to 1, "cet" to 1, "cest" to 2, "met" to 1, "mest" to 2,
        "eet" to 2, "eest" to 3, "west" to 1, "msk" to 3, "jst" to 9,
        "kst" to 9, "aest" to 10, "aedt" to 11, "acst" to 9.5, "awst" to 8
    )

    private fun iso(s: String): Long? {
        val m = ISO.matchEntire(s) ?: return null
        val v = m.groupValues
        val (y, mo, d) = Triple(v[1].toInt(), v[2].toInt(), v[3].toInt())
        if (v[4].isEmpty()) {
            // A bare date accepts only a "Z" as its zone and is taken at UTC midnight.
            if (v[8].isNotEmpty() && !v[8].equals("Z", ignoreCase = true)) return null
            return LocalDate.of(y, mo, d).atStartOfDay()
                .toInstant(ZoneOffset.UTC).toEpochMilli()
        }
        // The fraction is padded or cut to nine digits and used as nanoseconds, so ".5" gives
        // 500000000 and ".1234567891" gives 123456789.
        val frac = if (v[7].isEmpty()) 0 else (v[7] + "000000000").substring(0, 9).toInt()
        val off = zoneOffset(v[8]) ?: return null
        return build(
            y, mo, d, v[4].toInt(), v[5].toInt(),
            v[6].ifEmpty { "0" }.toInt(), frac, off
        )
    }

    private fun rfc(s: String): Long? {
        val m = RFC.matchEntire(s) ?: return null
        val v = m.groupValues
        val mo = month(v[2]) ?: return null
        // Only this format sends the year through year(); asctime and US dates require four
        // digits.
        return assemble(year(v[3]), mo, v[1].toInt(), v[4], v[5], v[6], v[7], v[8])
    }

    private fun asctime(s: String): Long? {
        val m = ASCTIME.matchEntire(s) ?: return null
        val v = m.groupValues
        val mo = month(v[1]) ?: return null
        return assemble(v[7].toInt(), mo, v[2].toInt(), v[3], v[4], v[5], "", v[6])
    }

    private fun us(s: String): Long? {
        val m = US.matchEntire(s) ?: return null
        val v = m.groupValues
        val mo = month(v[1]) ?: return null
        return assemble(v[3].toInt(), mo, v[2].toInt(), v[4], v[5], v[6], v[7], v[8])
    }

    private fun assemble(y: Int, mo: Int, d: Int, h: String, mi: String, sec: String, ampm: String, zoneSpec: String): Long? {
        val off = zoneOffset(zoneSpec.trim()) ?: return null
        // Unlike a bare ISO date, a date without a time takes the given zone, so "1 Jan 2020 EST"
        // is 05:00 UTC.
        if (h.isEmpty()) return LocalDate.of(y, mo, d).atStartOfDay().toInstant(off).toEpochMilli()
        var hour = h.toInt()
        if (ampm.isNotEmpty()) {
            val pm = ampm[0].lowercaseChar() == 'p'
            if (hour !in 1..12) return null
            // With a meridiem, 12 AM becomes 0, 12 PM stays 12 and 1 PM becomes 13; hour 0 or 13
            // and up with AM/PM rejects the date.
            if (pm && hour != 12) hour += 12 else if (!pm && hour == 12) hour = 0
        }
        return build(y, mo, d, hour, mi.toInt(), sec.ifEmpty { "0" }.toInt(), 0, off)
    }

    // 24:00:00 is read as midnight at the start of the next day.
    private fun build(y: Int, mo: Int, d: Int, h: Int, mi: Int, sec: Int, nanos: Int, off: ZoneOffset): Long {
        // Only exactly 24:00:00 is rolled over; 24:30 reaches LocalDateTime, throws, and parse
        // returns null.
        val midnight = h == 24 && mi == 0 && sec == 0
        val moment = LocalDateTime.of(
            y, mo, d,
            if (midnight) 0 else h, mi,
            sec.coerceAtMost(59), // leap second folds into the minute
            nanos
        )
        return (if (midnight) moment.plusDays(1) else moment).toInstant(off).toEpochMilli()
    }

    // Two-digit years below 50 are 20xx, the rest 19xx; three-digit years count from 1900.
    private fun year(s: String): Int {
        val y = s.toInt()
        return when (s.length) {
            // For example, "49" gives 2049, "99" gives 1999 and "120" gives 2020.
            2 -> if (y < 50) y + 2000 else y + 1900
            3 -> y + 1900
            else -> y
        }
    }

    private fun month(s: String): Int? {
        val lower = s.lowercase()
        if (lower.length < 3) return null
        val idx = MONTHS.indexOf(lower.substring(0, 3))
        if (idx < 0) return null
        // Any prefix of the full name from three letters on is accepted, so "sep", "sept" and
        // "septem" give 9, but "sepx" gives null.
        return if (MONTH_NAMES[idx].startsWith(lower)) idx + 1 else null
    }

    // A named zone is looked up in a fixed offset table. GMT, UTC and UT may carry an
    // explicit offset (GMT+5), and no zone at all means UTC.
    private fun zoneOffset(z: String): ZoneOffset? {
        if (z.isEmpty()) return ZoneOffset.UTC
        val name = z.lowercase().replace(" ", "")
        // The table holds hours (ACST's half hour too), looked up after spaces are removed, so
        // "E S T" matches "est".
        NAMED[name]?.let { return ZoneOffset.ofTotalSeconds((it.toDouble() * 3600).toInt()) }
        for (prefix in listOf("gmt", "utc", "ut")) {
            if (name.startsWith(prefix) && name.length > prefix.length &&
                (name[prefix.length] == '+' || name[prefix.length] == '-')
            ) return numeric(name.substring(prefix.length))
        }
        numeric(name)?.let { return it }
        // Any other single-letter zone except "j" is read as UTC.
        if (name.length == 1 && name[0] in 'a'..'z' && name != "j") return ZoneOffset.UTC
        return null // an unknown zone name
    }

    private val NUMERIC = Regex("([+-])(\\d{1,2})(?::?(\\d{2}))?")

    private fun numeric(s: String): ZoneOffset? {
        val m = NUMERIC.matchEntire(s) ?: return null
        val sign = if (m.groupValues[1] == "-") -1 else 1
        val h = m.groupValues[2].toInt()
        val mi = m.groupValues[3].ifEmpty { "0" }.toInt()
        // ZoneOffset allows at most ±18:00, so "+18:30" passes this check but then throws, which
        // parse turns into null.
        if (h > 18 || mi > 59) return null
        return ZoneOffset.ofTotalSeconds(sign * (h * 3600 + mi * 60))
    }
}
