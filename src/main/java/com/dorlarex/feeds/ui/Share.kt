/*
 * Hands a link or address to other apps in one of three ways. link sends the address as plain text
 * with the title as subject through the system chooser, browser opens it with whatever app handles
 * viewing it, and copy puts it on the clipboard.
 */
package com.dorlarex.feeds.ui

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri

/** Handing a link to other apps: the share chooser, the browser, the clipboard. */
object Share {

    fun link(ctx: Context, title: String, url: String) {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TEXT, url)
        }
        // The chooser asks every time, even when a default app for sharing text is set.
        ctx.startActivity(Intent.createChooser(send, "Share"))
    }

    fun browser(ctx: Context, url: String) {
        // With no app to open the address, nothing happens.
        try {
            // Uri.parse does not check the address; an address no app handles ends in the catch.
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {}
    }

    fun copy(ctx: Context, text: String) {
        // If the clipboard service is unavailable, the safe call means nothing happens.
        ctx.getSystemService(ClipboardManager::class.java)
            ?.setPrimaryClip(ClipData.newPlainText("Link", text))
    }
}
