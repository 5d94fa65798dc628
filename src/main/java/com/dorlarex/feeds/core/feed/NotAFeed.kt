package com.dorlarex.feeds.core.feed

/**
 * Thrown when a document is not a feed. The message is a ready-to-read
 * sentence rather than a parser error.
 */
class NotAFeed(message: String) : Exception(message)
