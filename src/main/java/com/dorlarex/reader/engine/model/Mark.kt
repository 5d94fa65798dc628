package com.dorlarex.reader.engine.model

/** A named position: chapter, block index and character offset within the block. */
class Mark(val id: String, val chapter: Int, val block: Int, val char: Int)
