/*
 * Error type for unreadable, damaged, non-MOBI or encrypted books.
 */
package com.dorlarex.reader.engine.mobi

class MobiException(message: String) : Exception(message)
