package com.dorlarex.reader.engine.fixed

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File

/**
 * A PDF through Android's PdfRenderer, with one page open at a time: [page] closes the open
 * page before opening another.
 */
class RendererPages private constructor(
    private val fd: ParcelFileDescriptor,
    private val renderer: PdfRenderer,
) : PdfPages {

    override val count: Int get() = renderer.pageCount

    private var open: PdfRenderer.Page? = null
    private var openIndex = -1

    /** The page at [index], with the previously open page closed if it was another one. */
    private fun page(index: Int): PdfRenderer.Page {
        open?.let {
            if (openIndex == index) return it
            it.close()
        }
        open = null
        openIndex = -1
        return renderer.openPage(index).also {
            open = it
            openIndex = index
        }
    }

    override fun size(index: Int): RectF {
        val page = page(index)
        return RectF(0f, 0f, page.width.toFloat(), page.height.toFloat())
    }

    override fun draw(index: Int, into: Bitmap, matrix: Matrix) {
        page(index).render(into, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
    }

    override fun close() {
        try { open?.close() } catch (_: Exception) {}
        open = null
        try { renderer.close() } catch (_: Exception) {}
        try { fd.close() } catch (_: Exception) {}
    }

    companion object {
        /** How many bytes from the start of the file [looksLikePdf] reads. */
        private const val HEADER_WINDOW = 1024

        /**
         * Whether the start of the file looks like a PDF; anything unreadable says no.
         */
        fun looksLikePdf(file: File): Boolean {
            val header = ByteArray(HEADER_WINDOW)
            return try {
                val read = file.inputStream().use { it.read(header) }
                read > 0 && String(header, 0, read, Charsets.ISO_8859_1).contains("%PDF")
            } catch (_: Exception) {
                false
            }
        }

        /**
         * Opens [file] for page rendering, checking it before the renderer sees it.
         *
         * @throws UnreadableBook when the file is not there, is not a PDF, cannot be opened for
         *   reading, is one this device cannot open, or when the system has no PDF renderer
         */
        fun open(file: File): RendererPages {
            if (!file.isFile) throw UnreadableBook("${file.name}: no such file")
            if (!looksLikePdf(file)) {
                throw UnreadableBook("${file.name} is not a PDF (no %PDF header in its first kilobyte)")
            }
            val fd = try {
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            } catch (e: Exception) {
                throw UnreadableBook("${file.name} cannot be opened for reading", e)
            }
            return try {
                RendererPages(fd, PdfRenderer(fd))
            } catch (e: Exception) {
                try { fd.close() } catch (_: Exception) {}
                throw UnreadableBook("${file.name} is not a PDF this device can open: ${e.message}", e)
            } catch (e: LinkageError) {
                // The system's PDF library could not be linked.
                try { fd.close() } catch (_: Exception) {}
                throw UnreadableBook("${file.name}: no PDF renderer on this system", e)
            }
        }
    }
}
