package com.dorlarex.reader.engine.css

import com.dorlarex.reader.engine.model.Align
import kotlin.ranges.coerceIn

/**
 * CSS values, reduced to what can act on them.
 *
 * Every value that does not parse to something we understand comes back
 * `null`.
 */
object Values {

    /**
     * The page width in ems that vw and vh measure against: 50vw is 15 ems.
     */
    const val WIDTH_EM = 30.0f

    /**
     * A font-size in ems, or `null`.
     *
     * Absolute keywords are fixed sizes; `smaller`, `larger`, `inherit` and
     * percentages follow the parent's size; and a size given as a length is
     * clamped to 0.25–8 ems.
     */
    fun fontSize(value: String, parentEm: Float): Float? {
        val v = value.trim().lowercase()
        return when (v) {
            "xx-small" -> 0.5625f
            "x-small" -> 0.625f
            "small" -> 0.8125f
            "smaller" -> parentEm / SCALE_RATIO
            "medium" -> 1.0f
            "large" -> 1.125f
            "x-large" -> 1.5f
            "xx-large" -> 2.0f
            "xxx-large" -> 3.0f
            "larger" -> parentEm * SCALE_RATIO
            "inherit" -> parentEm
            else -> {
                val scaled = length(v, parentEm, percentOf = parentEm) ?: return null
                // A zero or negative size is rejected, so "0" gives null rather than 0.
                if (scaled <= 0f) return null
                // For example, 12em on a 1.0 parent becomes 8.
                scaled.coerceIn(0.25f, 8.0f)
            }
        }
    }

    /**
     * A length or percentage, in ems.
     *
     * @param parentEm the size `em` and `ex` are measured against
     * @param percentOf what 100% means
     */
    fun length(value: String, parentEm: Float, percentOf: Float): Float? {
        val v = value.trim().lowercase()
        // auto and none count as a zero length.
        if (v == "0" || v == "auto" || v == "none") return 0f

        // Split the number from its unit: the unit is the trailing run of
        // letters and '%'.  A bare number is taken as ems.
        var split = v.length
        // For "12.5px" this leaves "12.5" as the number and "px" as the unit.
        while (split > 0 && (v[split - 1].isLetter() || v[split - 1] == '%')) split--
        val number = v.substring(0, split).toFloatOrNull()
            ?: return null
        val unit = v.substring(split)
        // Units assume 16 px to the em: 24px is 1.5, 12pt is 1, 1in is 6; rem counts the root as 1
        // em whatever parentEm is.
        return when (unit) {
            "", "em" -> number * parentEm
            "ex" -> number * parentEm * 0.5f
            "px" -> number / 16f
            "pt" -> number / 12f
            "pc" -> number
            "in" -> number * 6f
            "cm" -> number * 6f / 2.54f
            "mm" -> number * 6f / 25.4f
            "%" -> number / 100f * percentOf
            "rem" -> number
            "vw", "vh" -> number / 100f * WIDTH_EM
            else -> null
        }
    }

    /**
     * One step of larger or smaller: from 1.0, larger gives 1.2 and smaller about 0.83.
     */
    private const val SCALE_RATIO = 1.2f

    /** `true` for a bold weight, `null` for one we do not act on. */
    fun bold(value: String, parentBold: Boolean): Boolean? = when (value.trim().lowercase()) {
        "normal", "lighter" -> false
        "bold", "bolder" -> true
        "inherit" -> parentBold
        else -> (value.trim().toIntOrNull())?.let { weight -> weight >= 600 }
    }

    /** `true` for an italic or oblique slant, `null` for one we do not act on. */
    fun italic(value: String): Boolean? = when (value.trim().lowercase()) {
        "italic", "oblique" -> true
        "normal" -> false
        else -> null
    }

    fun align(value: String): Align? = when (value.trim().lowercase()) {
        "left", "start" -> Align.START
        "right", "end" -> Align.END
        "center" -> Align.CENTER
        "justify" -> Align.JUSTIFY
        else -> null
    }

    /**
     * The first family of a font stack, for matching against the faces the
     * reader offers.
     */
    fun family(value: String): String? = value
        .split(',')
        .firstOrNull()
        ?.trim()
        ?.trim('"', '\'')
        ?.trim()
        ?.takeIf { it.isNotEmpty() && !it.equals("inherit", ignoreCase = true) }
}
