package com.dorlarex.reader.engine.html

/** A run of character data. */
internal class Text(text: String) : Node() {
    /**
     * Settable inside the module so adjacent character data can be merged into one node.
     */
    var text: String = text
        internal set
}
