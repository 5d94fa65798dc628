package com.dorlarex.reader.data

import org.json.JSONObject

/**
 * Everything the reader lets the user change about how text is set, stored as
 * one JSON string.
 */
data class Typography(
    /** Font size. */
    var fontSize: Float = 11f,
    /** "" = the book's own faces; otherwise a font family name. */
    var font: String = "",
    /** Embolden body text. */
    var bold: Boolean = false,
    /** Unitless line-height multiplier. */
    var lineHeight: Float = 1.35f,
    /** Gap after each paragraph, in em. */
    var paragraphSpacing: Float = 0.6f,
    /** Page margins, in pt. */
    var marginH: Float = 34f,
    var marginV: Float = 30f,
    /** "" = the book's own alignment; otherwise a CSS text-align value. */
    var align: String = "",
    /** Whether text is hyphenated. */
    var hyphenate: Boolean = true,
    /** Whether the publisher's own styles are kept. */
    var publisherStyles: Boolean = true
) {

    /**
     * These keys must match the ones fromJson reads, or a saved value comes back with defaults in
     * place of the stored setting.
     */
    fun toJson(): String = JSONObject()
        .put("fontSize", fontSize)
        .put("font", font)
        .put("bold", bold)
        .put("lineHeight", lineHeight)
        .put("paragraphSpacing", paragraphSpacing)
        .put("marginH", marginH)
        .put("marginV", marginV)
        .put("align", align)
        .put("hyphenate", hyphenate)
        .put("publisherStyles", publisherStyles)
        .toString()

    /**
     * The stylesheet this typography becomes: @font-face rules for a bundled
     * family, then body-level overrides marked !important so they beat the
     * book's own rules.
     */
    fun css(): String = buildString {
        append(fontFaces(font))
        // Two values mean vertical then horizontal, so the defaults give 30pt top and bottom and
        // 34pt left and right.
        append("@page { margin: ${marginV}pt ${marginH}pt; }\n")
        append("body, p, div, li, td, th, blockquote { ")
        if (font.isNotEmpty()) append("font-family: \"$font\", serif !important; ")
        append("line-height: $lineHeight !important; ")
        if (align.isNotEmpty()) append("text-align: $align !important; ")
        if (bold) append("font-weight: bold !important; ")
        append("}\n")
        // Without !important, the book's own paragraph margins can win here. Because margin-top is
        // 0, the whole gap is the bottom margin, 0.6em being 60% of the paragraph's font size.
        append("p { margin-top: 0; margin-bottom: ${paragraphSpacing}em; }\n")
        // Every text element is forced to black text on a transparent
        // background, so the book's own colors cannot hide the text.
        append("body, p, span, div, a, li, h1, h2, h3, h4, h5, h6 { color: #000 !important; background: transparent !important; }\n")
        append("a { text-decoration: underline; }\n")
    }

    companion object {
        // Family value to label. "" is the book's own choice.
        val FONTS: List<Pair<String, String>> = listOf(
            "" to "Book's own",
            "serif" to "Serif",
            "sans-serif" to "Sans",
            "monospace" to "Mono",
            // Bundled faces, declared through the @font-face rules of fontFaces().
            "Literata" to "Literata",
            "Source Serif 4" to "Source Serif",
            "Merriweather" to "Merriweather",
            "Atkinson Hyperlegible" to "Atkinson"
        )

        /** Family name -> the file name prefix of its bundled font files. */
        val BUNDLED: Map<String, String> = mapOf(
            "Literata" to "Literata",
            "Source Serif 4" to "SourceSerif4",
            "Merriweather" to "Merriweather",
            "Atkinson Hyperlegible" to "AtkinsonHyperlegible"
        )

        /** The four weight/style files each family ships with. */
        val FACES = listOf(
            Triple("Regular", false, false),
            Triple("Bold", true, false),
            Triple("Italic", false, true),
            Triple("BoldItalic", true, true)
        )

        /** Directory the bundled font files are loaded from; null until set. */
        @JvmStatic
        @Volatile
        var bundledDir: String? = null

        /** The @font-face declarations for a bundled family; "" for other
         *  families or when bundledDir is unset. */
        fun fontFaces(family: String): String {
            val file = BUNDLED[family] ?: return ""
            // Before bundledDir is set no faces are declared. css() still names the family, so
            // text falls back to serif unless that family is otherwise available.
            val dir = bundledDir ?: return ""
            return buildString {
                for ((suffix, bold, italic) in FACES) {
                    append("@font-face { font-family: \"$family\";")
                    if (bold) append(" font-weight: bold;")
                    if (italic) append(" font-style: italic;")
                    // With bundledDir "/fonts", "Source Serif 4" and the Bold face give
                    // url("/fonts/SourceSerif4-Bold.ttf"). All four rules share one family name,
                    // so the renderer picks a file by weight and style.
                    append(" src: url(\"$dir/$file-$suffix.ttf\"); }\n")
                }
            }
        }

        // Short description of a family.
        fun hint(family: String): String = when (family) {
            "" -> "What the book asks for; a book that names no font gets Serif"
            "serif" -> "The device's serif face"
            "sans-serif" -> "The device's sans face"
            "monospace" -> "The device's monospace face"
            "Literata" -> "Made for reading on screens; the Play Books face"
            "Source Serif 4" -> "Adobe's text serif, even and quiet"
            "Merriweather" -> "A sturdy serif with a large x-height"
            "Atkinson Hyperlegible" -> "A sans made for legibility, letters that cannot be confused"
            else -> ""
        }

        // The selectable font sizes.
        val SIZES = floatArrayOf(8f, 9f, 10f, 11f, 12f, 13f, 14f, 16f, 18f, 20f, 24f)

        /**
         * Returns null for a blank string or JSON that fails to parse. A key that is missing or of
         * the wrong type falls back to the same default as the constructor.
         */
        fun fromJson(s: String): Typography? = try {
            if (s.isBlank()) null else {
                val o = JSONObject(s)
                Typography(
                    fontSize = o.optDouble("fontSize", 11.0).toFloat(),
                    font = o.optString("font", ""),
                    bold = o.optBoolean("bold", false),
                    lineHeight = o.optDouble("lineHeight", 1.35).toFloat(),
                    paragraphSpacing = o.optDouble("paragraphSpacing", 0.6).toFloat(),
                    marginH = o.optDouble("marginH", 34.0).toFloat(),
                    marginV = o.optDouble("marginV", 30.0).toFloat(),
                    align = o.optString("align", ""),
                    hyphenate = o.optBoolean("hyphenate", true),
                    publisherStyles = o.optBoolean("publisherStyles", true)
                )
            }
        } catch (_: Exception) {
            null
        }
    }
}
