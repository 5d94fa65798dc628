/*
 * Each function forwards its argument to the extension of the same name and adds no checks, so a
 * missing key or wrong type behaves exactly as the extension does.
 */
package com.dorlarex.feeds.core.sync

// Plain-call forms of the JSON accessors in Remote.kt, as the clients call them.
internal fun asObj(x: Any?): Map<String, Any?> = x.asObj()
internal fun asList(x: Any?): List<Any?> = x.asList()
internal fun asText(x: Any?): String = x.asText()
internal fun asLong(x: Any?): Long? = x.asLong()
internal fun text(m: Map<String, Any?>, key: String): String = m.text(key)
internal fun obj(m: Map<String, Any?>, key: String): Map<String, Any?> = m.obj(key)
internal fun list(m: Map<String, Any?>, key: String): List<Any?> = m.list(key)
