package com.dorlarex.reader.engine.html

sealed class Node {
    /** Set when the node is attached to the tree. */
    var parent: Element? = null
        /**
         * Only code in the same module can reassign the parent link.
         */
        internal set
}
