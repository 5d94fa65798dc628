package com.dorlarex.reader.engine.model

/**
 * Only Paragraph carries text, and PrintBreaks only ever joins two Paragraphs.
 */
sealed class Block {
    abstract val id: String?  // anchor id, nullable

    class Paragraph(
        val runs: List<Run>,
        val style: BlockStyle = BlockStyle.BODY,
        override val id: String? = null,
    ) : Block() {
        // Runs are concatenated with no separator, and PrintBreaks measures lengths and mark
        // offsets against this text.
        val text: String get() = runs.joinToString("") { it.text }
    }

    class Image(
        val href: String,
        val alt: String = "",
        val width: Int = 0,
        val height: Int = 0,
        override val id: String? = null,
        /** The style of the container the figure sat in. */
        val style: BlockStyle = BlockStyle.BODY,
    ) : Block()

    class Rule(override val id: String? = null) : Block()

    /** A break within a chapter that carries no text. */
    class PageBreak(override val id: String? = null) : Block()
}
