package com.dorlarex.feeds.core

/** A feed listed in an OPML document. */
data class OpmlFeed(val xmlUrl: String, val title: String, val htmlUrl: String, val folders: List<String>)
