package com.dorlarex.reader.engine.model

/**
 * One navigation-map entry: a title, the target it arrives at, and how deep it sits in the hierarchy.
 */
class TocEntry(
    val title: String,
    val target: Target.Internal?,
    val depth: Int,
)
