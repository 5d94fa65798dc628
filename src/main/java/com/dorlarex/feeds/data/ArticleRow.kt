/*
 * Holds one article as listed, with its feed's title; published is null when the article has no
 * date.
 */
package com.dorlarex.feeds.data

data class ArticleRow(
    val id: Long,
    val feedId: Long,
    val feedTitle: String,
    val title: String,
    val author: String,
    val published: Long?,
    val summary: String,
    val imageUrl: String,
    val read: Boolean,
    val starred: Boolean,
    val url: String,
)
