package com.dorlarex.feeds.core.sync

/** What the remote considers unread/starred. */
data class RemoteStates(
    val unread: Set<String>,
    val starred: Set<String>,
    /** Whether the listing was walked until the end. false = the set is
     *  truncated. */
    val unreadComplete: Boolean = true,
    val starredComplete: Boolean = true,
    /** Full payloads of entries delivered along with the listing; empty when
     *  the client delivers none. */
    val entries: List<RemoteEntry> = emptyList(),
)
