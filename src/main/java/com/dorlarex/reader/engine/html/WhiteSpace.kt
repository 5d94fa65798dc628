package com.dorlarex.reader.engine.html

/** The `white-space` modes the engine models. */
internal enum class WhiteSpace {
    /** Consecutive whitespace is one space; newlines are spaces. */
    NORMAL,

    /** Every character kept. */
    PRE,

    /** Line breaks kept; other whitespace collapsed as in [NORMAL]. */
    PRE_LINE
}
