/*
 * Small helpers over Android SQLite. tx runs a block in one transaction and returns its value. The
 * column readers look up columns by name and throw if the query did not select them; str and
 * longOrNull handle NULL. all maps every remaining row into a list and closes the cursor.
 */
package com.dorlarex.feeds.data

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/** Run a block inside a transaction, returning whatever it returned. */
fun <T> SQLiteDatabase.tx(block: SQLiteDatabase.() -> T): T {
    // If block throws, success is never marked, endTransaction rolls back, and the exception
    // propagates.
    beginTransaction()
    try {
        val result = block()
        setTransactionSuccessful()
        return result
    } finally {
        endTransaction()
    }
}

/**
 * Maps SQL NULL to an empty string.
 */
fun Cursor.str(c: String): String = getString(getColumnIndexOrThrow(c)).orEmpty()
fun Cursor.long(c: String): Long = getLong(getColumnIndexOrThrow(c))
/**
 * Unlike long, this returns null for a NULL column instead of a number, for columns such as an
 * optional folder id.
 */
fun Cursor.longOrNull(c: String): Long? =
    getColumnIndexOrThrow(c).let { if (isNull(it)) null else getLong(it) }
fun Cursor.int(c: String): Int = getInt(getColumnIndexOrThrow(c))

/**
 * use closes the cursor even if row throws.
 */
fun <T> Cursor.all(row: Cursor.() -> T): List<T> = use {
    // count presizes the list so adding rows does not grow it.
    val out = ArrayList<T>(count)
    // Reads from the cursor's current position onward; a fresh query cursor sits before the first
    // row, so it yields every row.
    while (moveToNext()) out.add(row())
    out
}
