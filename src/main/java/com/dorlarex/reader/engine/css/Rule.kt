package com.dorlarex.reader.engine.css

/** One rule: a (possibly comma-grouped) selector list and its declarations. */
class Rule(
    val selectors: List<Selector>,
    val declarations: List<Declaration>,
    /** Position among the stylesheet's rules. */
    val order: Int,
)
