package com.dorlarex.reader.engine.epub

/**
 * Raised when a book cannot be read.
 */
class EngineException(message: String) : Exception(message)
