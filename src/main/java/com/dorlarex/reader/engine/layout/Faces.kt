package com.dorlarex.reader.engine.layout

import android.graphics.Typeface
import com.dorlarex.reader.data.Typography
import java.io.File

/**
 * Resolves a font request from the book — a family name and weight and style — to an Android
 * [Typeface], and caches the result.
 *
 * If the reader has chosen a font ([Typography.font]) the book's own fonts are overridden.
 */
class Faces(private val t: Typography) {

    /**
     * Keyed by resolved family, effective weight and italic, so different requests that resolve
     * alike share one Typeface.
     */
    private val cache = HashMap<String, Typeface>()

    fun of(family: String?, bold: Boolean, italic: Boolean, mono: Boolean): Typeface {
        // The reader's bold setting makes every face bold, and the cache key uses this effective
        // weight.
        val weight = bold || t.bold
        val resolved = when {
            mono -> "monospace"
            // A reader-chosen font overrides the book's family but not monospace.
            t.font.isNotEmpty() -> t.font
            // An empty name is not bundled, so load gives the serif default.
            family == null -> ""
            else -> nearest(family)
        }
        val key = "$resolved|$weight|$italic"
        return cache.getOrPut(key) { load(resolved, weight, italic) }
    }

    /** The bundled family closest to what the book asks for. */
    private fun nearest(family: String): String {
        val asked = family.trim().trim('"', '\'').lowercase()
        return when {
            // Matches case-insensitively but returns the key's own casing, because load looks
            // BUNDLED up by exact key.
            Typography.BUNDLED.keys.any { it.lowercase() == asked } ->
                Typography.BUNDLED.keys.first { it.lowercase() == asked }
            "mono" in asked || "courier" in asked || "consol" in asked -> "monospace"
            "sans" in asked || "arial" in asked || "helvetica" in asked ||
                "verdana" in asked || "roboto" in asked || "calibri" in asked -> "sans-serif"
            else -> ""                 // anything else falls back to the serif face
        }
    }

    private fun load(family: String, bold: Boolean, italic: Boolean): Typeface {
        val style = when {
            bold && italic -> Typeface.BOLD_ITALIC
            bold -> Typeface.BOLD
            italic -> Typeface.ITALIC
            else -> Typeface.NORMAL
        }

        // A bundled face, when its directory is known and the name is one of ours.
        val wanted = Typography.BUNDLED[family]
        val dir = Typography.bundledDir
        if (wanted != null && dir != null) {
            val suffix = when {
                bold && italic -> "BoldItalic"
                bold -> "Bold"
                italic -> "Italic"
                else -> "Regular"
            }
            // For example, bundled name X in bold italic loads X-BoldItalic.ttf.
            val file = File(dir, "$wanted-$suffix.ttf")
            if (file.exists()) {
                // An unreadable font file falls through to the system face below.
                try { return Typeface.createFromFile(file) } catch (e: Exception) {}
            }
        }

        val base = when (family) {
            "sans-serif" -> Typeface.SANS_SERIF
            "monospace" -> Typeface.MONOSPACE
            else -> Typeface.SERIF         // the reading default
        }
        return Typeface.create(base, style)
    }
}
