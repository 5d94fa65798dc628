package com.dorlarex.reader.engine.css

/**
 * The subject element a selector is matched against: its tag plus the `id` and
 * `class` attributes from which #id/.class parts are evaluated.
 */
class ElementRef(tag: String, val id: String?, val classes: Set<String>) {
    /**
     * Lowercased to compare with Selector tags, which parse also lowercases.
     */
    val tag: String = tag.lowercase()
}
