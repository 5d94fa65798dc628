package com.dorlarex.reader.engine.mobi

/**
 * One entry of an index: a label and the tag values read for it.
 */
class IndexEntry(val label: String, val tags: Map<Int, List<Long>>) {
    /**
     * Null when the tag is absent or has no value at index i.
     */
    fun value(tag: Int, i: Int = 0): Long? = tags[tag]?.getOrNull(i)
}
