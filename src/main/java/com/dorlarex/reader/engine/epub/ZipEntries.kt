package com.dorlarex.reader.engine.epub

import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

/** Reads entries out of the archive, falling back to a case-insensitive path match. */
class ZipEntries(private val zip: ZipFile) {

    private val exact = HashMap<String, ZipEntry>()
    private val folded = HashMap<String, ZipEntry>()

    init {
        val all = zip.entries()
        while (all.hasMoreElements()) {
            val e = all.nextElement()
            if (e.isDirectory) continue
            exact[e.name] = e
            folded.putIfAbsent(e.name.lowercase(), e)
        }
    }

    fun has(path: String): Boolean = entry(path) != null

    fun entry(path: String): ZipEntry? = exact[path] ?: folded[path.lowercase()]

    /** Returns the bytes at [path], or null when the archive has no such entry. */
    @Throws(IOException::class)
    fun bytes(path: String): ByteArray? =
        entry(path)?.let { entry -> zip.getInputStream(entry).use { it.readBytes() } }

    /** Returns the text at [path], or null when the archive has no such entry. */
    @Throws(IOException::class)
    fun text(path: String): String? = bytes(path)?.let(ZipPaths::decodeText)
}
