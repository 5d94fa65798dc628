package com.dorlarex.reader.engine.model

/**
 * This is a data class so PrintBreaks can copy it with only marginBottom changed; BODY is the
 * all-default style.
 */
data class BlockStyle(
    val align: Align? = null,
    val indent: Float = 0f,
    val marginTop: Float = 0f,
    val marginBottom: Float = 0f,
    val heading: Int = 0,            // 0 = body, otherwise the heading level
    val pre: Boolean = false,        // preformatted
    val bullet: String? = null,      // list marker, e.g. "•", "3."
    val quote: Boolean = false,
    val pageBreakBefore: Boolean = false,
    /** Text authored to be invisible. */
    val hidden: Boolean = false,
) { companion object { val BODY = BlockStyle() } }
