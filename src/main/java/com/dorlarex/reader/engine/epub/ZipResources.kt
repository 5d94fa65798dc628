/*
 * Serves a Doc's resource reads straight from the archive file with no cache, so every read pays
 * for opening the zip. href is joined under dir and normalized before ZipEntries looks it up.
 */
package com.dorlarex.reader.engine.epub

import com.dorlarex.reader.engine.model.Resources
import java.io.File
import java.util.zip.ZipFile

/**
 * The book's pictures, read out of the archive by their path under [dir]. The archive is
 * opened for each read, since nothing closes a Doc's resources; any failure reads as null.
 */
class ZipResources(private val file: File, private val dir: String) : Resources {

    override fun read(href: String): ByteArray? = try {
        // use closes the archive whether the lookup returns or throws.
        ZipFile(file).use { zip -> ZipEntries(zip).bytes(ZipPaths.normalize("$dir/$href")) }
    } catch (_: Exception) {
        null
    }
}
