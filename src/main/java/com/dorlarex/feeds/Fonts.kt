package com.dorlarex.feeds

import android.content.Context
import com.dorlarex.reader.data.Typography

/** Installs the bundled reading fonts and points the typography at them. */
object Fonts {

    private const val ASSET_DIR = "fonts/reading"

    /** Copies the bundled TTFs out of assets to stable files and points the
     *  measurement layer at them. Files already in place are kept. Returns the
     *  directory used. */
    fun install(ctx: Context): java.io.File {
        val dir = java.io.File(ctx.filesDir, "fonts")
        try {
            dir.mkdirs()
            val am = ctx.assets
            val names = am.list(ASSET_DIR) ?: emptyArray()
            for (name in names) {
                if (!name.endsWith(".ttf")) continue
                val out = java.io.File(dir, name)
                val expected = try {
                    // openFd throws for compressed assets, which have no known length.
                    am.openFd("$ASSET_DIR/$name").use { it.length }
                } catch (e: Exception) {
                    -1L  // compressed asset; no declared length
                }
                // Existing files are kept when the length matches, or whenever the length is
                // unknown.
                if (out.exists() && (expected < 0 || out.length() == expected)) continue
                am.open("$ASSET_DIR/$name").use { input ->
                    out.outputStream().use { input.copyTo(it) }
                }
            }
        } catch (e: Exception) {
            // A failed install is logged, not fatal.
            android.util.Log.w("Feeds/fonts", "reading fonts not installed: ${e.message}")
        }
        // This runs even after a failed install, so the typography points at the directory
        // whatever it holds.
        Typography.bundledDir = dir.absolutePath
        return dir
    }
}
