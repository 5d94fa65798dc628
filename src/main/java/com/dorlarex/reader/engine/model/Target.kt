package com.dorlarex.reader.engine.model

/**
 * Where a link leads: a place within the book, or a URL outside it.
 */
sealed class Target {
    /** Leaves the book: the URL is handed to the caller. */
    class External(val url: String) : Target()
    /** Within the book: a chapter index and an optional fragment, an anchor id. */
    class Internal(val chapter: Int, val fragment: String?) : Target()
}
