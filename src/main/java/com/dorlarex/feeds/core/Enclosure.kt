package com.dorlarex.feeds.core

/**
 * A media enclosure attached to a feed item.
 */
data class Enclosure(val url: String, val type: String, val length: Long?)
