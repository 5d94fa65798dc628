package com.dorlarex.reader.engine.css

/** One style declaration: `property: value [!important]`. Values kept verbatim. */
class Declaration(val property: String, val value: String, val important: Boolean)
