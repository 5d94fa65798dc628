/*
 * Horizontal alignment for blocks; paragraphs are rejoined only when their alignments match.
 */
package com.dorlarex.reader.engine.model

enum class Align { START, CENTER, END, JUSTIFY }
