package com.dorlarex.feeds.core.sync

/** Bad credentials/token, distinct from a failed sync. */
class AuthException(status: Int, message: String) : SyncException(status, message)
