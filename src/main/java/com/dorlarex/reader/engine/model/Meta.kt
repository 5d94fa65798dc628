/*
 * Document title, author and optional cover image bytes; text fields default empty.
 */
package com.dorlarex.reader.engine.model

class Meta(val title: String = "", val author: String = "", val cover: ByteArray? = null)
