package com.dorlarex.feeds.data

/** One row of the reader: an article joined to its feed. */
data class Article(
    val id: Long,
    val feedId: Long,
    val feedTitle: String,
    val feedDisplay: String,
    val url: String,
    val externalUrl: String,
    val title: String,
    val author: String,
    val published: Long?,
    val summary: String,
    val content: String,
    val imageUrl: String,
    val read: Boolean,
    val starred: Boolean,
    val webHtml: String?,
    val webUsable: Boolean,
)
