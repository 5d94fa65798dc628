package com.dorlarex.reader.engine.fixed

/**
 * A file that cannot be opened as a book on this device.
 */
class UnreadableBook(message: String, cause: Throwable? = null) : Exception(message, cause)
