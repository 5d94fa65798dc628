/*
 * A chapter's href with its ordered blocks, which marks address by index.
 */
package com.dorlarex.reader.engine.model

class Chapter(val href: String, val blocks: List<Block>)
