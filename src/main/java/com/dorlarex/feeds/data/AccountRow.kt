package com.dorlarex.feeds.data

/** An account without its credentials. */
data class AccountRow(
    val id: Long,
    val kind: String,
    val name: String,
    val server: String,
    val user: String,
)
