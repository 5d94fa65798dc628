package com.dorlarex.feeds.data

/** A folder of feeds; position orders the folders. */
data class Folder(val id: Long, val name: String, val position: Int)
