package com.dorlarex.feeds.core.sync

import java.io.IOException

/** A sync error; status 0 = no HTTP status (e.g. a parse failure). */
open class SyncException(val status: Int, message: String) : IOException(message)
