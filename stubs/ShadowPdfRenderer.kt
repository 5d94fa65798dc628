// Stand-in for Android's PdfRenderer under Robolectric: page count and sizes read from the file's page objects and MediaBox; pages render blank.
package com.dorlarex.stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Registered for every test and run through robolectric.properties. Reads the document's
 * uncompressed objects, walks the page tree from its root `/Pages` node, and gives each page
 * the size of its own or its nearest ancestor's `/MediaBox`, in points.
 */
@Implements(PdfRenderer::class)
class ShadowPdfRenderer {

    @RealObject
    private lateinit var real: PdfRenderer

    /** Width and height of each page, in page order. */
    internal var sizes: List<Pair<Int, Int>> = emptyList()
    private var closed = false
    private var open: PdfRenderer.Page? = null

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        // The descriptor is read in place and left open: the caller owns and closes it.
        val channel = FileInputStream(input.fileDescriptor).channel
        val buf = ByteBuffer.allocate(channel.size().toInt())
        while (buf.hasRemaining() && channel.read(buf, buf.position().toLong()) > 0) Unit
        val text = String(buf.array(), 0, buf.position(), Charsets.ISO_8859_1)
        if (!text.startsWith("%PDF")) throw IOException("file not in PDF format or corrupted")
        // Unlike Android's renderer, this reads only objects written out plainly in the file, so
        // pages held in compressed object streams are not found and such a file throws "the PDF
        // has no pages" here.
        sizes = pages(text)
        if (sizes.isEmpty()) throw IOException("the PDF has no pages")
    }

    @Implementation
    protected fun getPageCount(): Int = sizes.size

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        check(!closed) { "Document already closed" }
        require(index in sizes.indices) { "Invalid page index" }
        check(open == null) { "Current page not closed" }
        val page: PdfRenderer.Page = ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, real),
            ClassParameter.from(Int::class.javaPrimitiveType, index),
        )
        open = page
        return page
    }

    @Implementation
    protected fun close() {
        check(!closed) { "Already closed" }
        open?.close()
        // Android's PdfRenderer takes ownership of the descriptor it was given and closes it on
        // close(), but this shadow leaves it open.
        closed = true
    }

    @Implements(PdfRenderer.Page::class)
    class ShadowPage {
        private lateinit var renderer: ShadowPdfRenderer
        private var index = 0
        private var closed = false

        @Implementation
        protected fun __constructor__(owner: PdfRenderer, index: Int) {
            renderer = Shadow.extract(owner)
            this.index = index
        }

        @Implementation
        protected fun getIndex(): Int = index

        @Implementation
        protected fun getWidth(): Int = renderer.sizes[index].first

        @Implementation
        protected fun getHeight(): Int = renderer.sizes[index].second

        /** Draws nothing: the destination keeps what it held, as for a page with no marks. */
        @Implementation
        protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
            check(!closed) { "Already closed" }
            require(renderMode == PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY ||
                renderMode == PdfRenderer.Page.RENDER_MODE_FOR_PRINT) { "Unsupported render mode" }
            // Android also rejects a destClip reaching outside the bitmap and a transform that is
            // not affine, but this shadow ignores both arguments.
            require(destination.config == Bitmap.Config.ARGB_8888) { "Unsupported pixel format" }
        }

        @Implementation
        protected fun close() {
            check(!closed) { "Already closed" }
            closed = true
            if (renderer.open?.let { Shadow.extract<ShadowPage>(it) } === this) renderer.open = null
        }
    }

    private companion object {
        val OBJECT = Regex("""(\d+)\s+\d+\s+obj\b(.*?)\bendobj""", RegexOption.DOT_MATCHES_ALL)
        val REF = Regex("""(\d+)\s+\d+\s+R\b""")
        val KIDS = Regex("""/Kids\s*\[([^\]]*)]""")
        val MEDIA_BOX = Regex("""/MediaBox\s*\[([^\]]*)]""")
        val PAGES = Regex("""/Type\s*/Pages\b""")
        val PAGE = Regex("""/Type\s*/Page\b""")

        /** US Letter, for a page tree that names no MediaBox. */
        val LETTER = 612 to 792

        /** Page sizes in page-tree order. */
        fun pages(text: String): List<Pair<Int, Int>> {
            // Each object's dictionary, without its stream data.
            val objects = OBJECT.findAll(text).associate { it.groupValues[1].toInt() to it.groupValues[2].substringBefore("stream") }
            val root = objects.entries.firstOrNull { PAGES.containsMatchIn(it.value) && "/Parent" !in it.value } ?: return emptyList()
            val out = ArrayList<Pair<Int, Int>>()
            val seen = HashSet<Int>()
            fun walk(id: Int, inherited: Pair<Int, Int>) {
                val dict = objects[id] ?: return
                if (!seen.add(id)) return
                val size = box(dict) ?: inherited
                when {
                    PAGES.containsMatchIn(dict) -> KIDS.find(dict)?.let { kids ->
                        REF.findAll(kids.groupValues[1]).forEach { walk(it.groupValues[1].toInt(), size) }
                    }
                    PAGE.containsMatchIn(dict) -> out.add(size)
                }
            }
            walk(root.key, LETTER)
            return out
        }

        /** Width and height of a dictionary's own MediaBox, or null. */
        fun box(dict: String): Pair<Int, Int>? {
            val n = MEDIA_BOX.find(dict)?.groupValues?.get(1)?.trim()?.split(Regex("\\s+"))
                ?.mapNotNull { it.toFloatOrNull() }?.takeIf { it.size == 4 } ?: return null
            return Math.round(Math.abs(n[2] - n[0])) to Math.round(Math.abs(n[3] - n[1]))
        }
    }
}
