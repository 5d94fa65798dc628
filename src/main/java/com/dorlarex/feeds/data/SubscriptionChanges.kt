package com.dorlarex.feeds.data

/** Counts of subscriptions added, updated and removed. */
data class SubscriptionChanges(val added: Int, val updated: Int, val removed: Int)
