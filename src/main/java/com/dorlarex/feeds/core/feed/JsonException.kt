package com.dorlarex.feeds.core.feed

/** Thrown for JSON text that cannot be parsed. */
internal class JsonException(message: String) : RuntimeException(message)
