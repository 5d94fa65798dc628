package com.dorlarex.feeds.core

/** A discovered feed with its URL, title and type. */
data class FoundFeed(val url: String, val title: String, val type: String)
