package com.dorlarex.feeds.sync

/** Where a sync has got to. */
data class Progress(val done: Int, val total: Int, val phase: String)
