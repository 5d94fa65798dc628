package com.dorlarex.feeds.sync

import java.io.IOException

/** A fetch that did not come back with something usable. */
class NetError(val status: Int, message: String) : IOException(message)
