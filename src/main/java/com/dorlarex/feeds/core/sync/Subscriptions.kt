/*
 * Returned by SyncClient.subscriptions(): the remote's feeds plus its folder names.
 */
package com.dorlarex.feeds.core.sync

data class Subscriptions(val feeds: List<RemoteFeed>, val folders: List<String>)
