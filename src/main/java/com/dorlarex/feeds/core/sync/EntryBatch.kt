package com.dorlarex.feeds.core.sync

/** A page-stream of new server entries plus the cursor to resume from next time. */
data class EntryBatch(
    val entries: List<RemoteEntry>,
    val cursor: String,   // opaque to the orchestrator
)
