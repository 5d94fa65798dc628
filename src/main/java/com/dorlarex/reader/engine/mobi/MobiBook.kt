package com.dorlarex.reader.engine.mobi

import com.dorlarex.reader.engine.model.Meta
import com.dorlarex.reader.engine.model.Resources

/** One MOBI/AZW file — content plus everything the engine needs. */
class MobiBook(
    /** The book HTML. */
    val html: String,
    val meta: Meta,
    val resources: Resources,
    val kf8: Boolean,
    val toc: List<Pair<String, String>>,
)
