package com.dorlarex.feeds.core.sync

import java.io.IOException

/** The upstream sync abstraction implemented by each remote client. */
interface SyncClient {
    val kind: String
    val session: String

    @Throws(IOException::class)
    fun signIn()

    @Throws(IOException::class)
    fun subscriptions(): Subscriptions

    /** Read/starred states as the remote sees them. */
    @Throws(IOException::class)
    fun states(): RemoteStates

    /** Entries newer than [cursor]. */
    @Throws(IOException::class)
    fun newEntries(cursor: String, max: Int): EntryBatch

    /** Resolves the given remote ids to full entries. */
    @Throws(IOException::class)
    fun entries(ids: List<String>, starred: Boolean = false): List<RemoteEntry>

    /**
     * Ids are remote ids; read = false marks them unread again.
     */
    @Throws(IOException::class)
    fun setRead(ids: List<String>, read: Boolean)
    /**
     * Ids are remote ids; starred = false removes the star.
     */
    @Throws(IOException::class)
    fun setStarred(ids: List<String>, starred: Boolean)
}
