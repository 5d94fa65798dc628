package com.dorlarex.reader.engine.model

/**
 * The character formatting a run of text carries. A run is a span of text that shares one set of formatting.
 *
 * [family] is the face the run asks for: `null` means the renderer's default.
 */
data class RunStyle(
    val bold: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false,
    val strike: Boolean = false,
    val mono: Boolean = false,
    /** Font-size multiplier, 1f for body text. */
    val size: Float = 1f,
    /** Superscript and subscript. */
    val superscript: Boolean = false,
    val subscript: Boolean = false,
    /** Small caps. */
    val smallCaps: Boolean = false,
    /** The requested font family, or null for the default. */
    val family: String? = null,
) {
    /**
     * PLAIN equals RunStyle() with every default: no flags set, size 1f and family null, so it
     * compares equal to any default-built style.
     */
    companion object {
        val PLAIN = RunStyle()
    }
}
