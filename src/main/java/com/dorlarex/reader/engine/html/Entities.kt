/*
 * Decodes character references in text, returning strings without an ampersand unchanged and
 * sending the rest to jsoup as non-attribute text.
 */
package com.dorlarex.reader.engine.html

import org.jsoup.parser.Parser

/**
 * Character references: named ones, `&#NNN;` and `&#xHH;`. Decoding is handed on to jsoup's
 * HTML entity table; an unknown or malformed reference stays as written.
 */
internal object Entities {

    fun decode(s: String): String = if ('&' !in s) s else Parser.unescapeEntities(s, false)
}
