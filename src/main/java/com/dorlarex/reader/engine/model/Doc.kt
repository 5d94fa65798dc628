package com.dorlarex.reader.engine.model

/**
 * `marks` pins ids to a position: a chapter, a block index ([Mark.block]) and a character
 * offset into that block's text. Empty by default; [PrintBreaks] remaps them when it merges
 * blocks.
 */
class Doc(
    val chapters: List<Chapter>,
    val meta: Meta,
    val toc: List<TocEntry>,
    val resources: Resources = Resources.NONE,
    val marks: List<Mark> = emptyList(),
)
