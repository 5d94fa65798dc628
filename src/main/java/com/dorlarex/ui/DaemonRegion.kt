package com.dorlarex.ui

import android.app.Activity
import android.graphics.Rect
import android.util.Log
import android.view.Display
import android.view.Surface
import android.view.View
import android.widget.TextView
import java.io.File
import java.io.RandomAccessFile
import java.lang.invoke.VarHandle
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import kotlin.math.ceil
import kotlin.math.max

/**
 * Update-region hints for the e-ink daemon: views report where they changed and which waveform suits.
 *
 * A hint goes to the registered [sink] if one is set, else into the shared update ring the daemon reads
 * (set up by [attach]), else nowhere — every call then silently does nothing.
 *
 * Ring coordinates are portrait panel pixels, so view positions are converted through the current display
 * rotation before they are written.
 */
class DaemonRegion(
    private val activity: Activity,
    private val inFront: () -> Boolean = { true },
) {
    /** True when a hint has somewhere to go: the ring or a registered sink. */
    val active: Boolean get() = ring != null || sink != null

    private var attached = false
    private var ring: ByteBuffer? = null
    private var seq = 0

    /** Portrait panel size (short side, long side): the unit the ring's coordinates live in. */
    private val panel: Pair<Int, Int> by lazy {
        val m = try {
            activity.windowManager.maximumWindowMetrics.bounds
        } catch (_: Exception) {
            null
        }
        // Falls back to displayMetrics when the window bounds throw or are empty.
        val w = if (m != null && !m.isEmpty) m.width() else activity.resources.displayMetrics.widthPixels
        val h = if (m != null && !m.isEmpty) m.height() else activity.resources.displayMetrics.heightPixels
        // The short side comes first whatever the current orientation, so the panel size stays
        // portrait.
        if (w < h) w to h else h to w
    }

    private val display: Display? by lazy { try { activity.display } catch (_: Exception) { null } }

    // ---- sink selection ----

    /**
     * Map the update ring if the daemon is installed. Runs once; on failure the ring stays unset.
     */
    fun attach() {
        if (attached) return
        // Set before mapping is tried, so a failed attach is never retried.
        attached = true
        if (File(DAEMON).exists()) try {
            // The ring file lives in device-protected storage.
            val dir = activity.createDeviceProtectedStorageContext().filesDir.also { it.mkdirs() }
            // The file length is forced to match the mapped size, growing or truncating the file.
            // The mapping stays valid once the file is closed.
            val b = RandomAccessFile(File(dir, "epd_ring"), "rw").use { f ->
                f.setLength(RING_BYTES.toLong())
                f.channel.map(FileChannel.MapMode.READ_WRITE, 0, RING_BYTES.toLong())
            }.order(ByteOrder.LITTLE_ENDIAN)
            // Initialize-or-reuse: a file without the magic is zeroed and versioned; an existing one is kept
            // (slots and head).
            if (b.getInt(0) != MAGIC) {
                // Zeroing also resets the head, so a new ring starts writing at slot 0.
                for (i in 0 until RING_BYTES) b.put(i, 0)
                b.putInt(OFF_MAGIC, MAGIC)
                b.putInt(OFF_VERSION, 1)
            }
            seq = b.getInt(OFF_HEAD) // continue counting from the stored head
            ring = b
        } catch (e: Exception) {
            Log.w(TAG, "no update ring, the daemon paints on its own: ${e.message}")
        }
    }

    /** Panel width and height in portrait. */
    private val panelW: Int get() = panel.first
    private val panelH: Int get() = panel.second

    // ---- widget-level vocabulary ----

    /** Sets new text and requests a partial refresh over the text's box, as wide as the wider of old and new. */
    fun digits(v: TextView, s: String) {
        val old = v.text.toString()
        // Unchanged text triggers neither setText nor a hint.
        if (old == s) return
        // The text is still set when no hint can be sent or the view is not visible.
        if (!active || !onGlass(v)) { v.text = s; return } // nothing listening: setText only
        val r = textBox(v, old, s)
        v.text = s
        request(r)
    }

    /** The whole view, padded on every side, with the default partial wave. */
    fun region(v: View) {
        if (!active || !onGlass(v)) return
        val p = IntArray(2)
        v.getLocationOnScreen(p)
        request(
            Rect(
                p[0] - PAD,
                p[1] - PAD,
                p[0] + v.width + PAD,
                p[1] + v.height + PAD,
            ),
        )
    }

    /** The view's box, flagged as a live box for the daemon. */
    fun liveBox(v: View) {
        // Zero-width views are skipped. region() does not need this check, because its padding
        // always gives a non-empty box.
        if (!active || !onGlass(v) || v.width == 0) return
        val p = IntArray(2)
        v.getLocationOnScreen(p)
        request(
            Rect(
                p[0],
                p[1],
                p[0] + v.width,
                p[1] + v.height,
            ),
            FLAG_LIVE_BOX,
        )
    }

    /** The view's box with the given waveform. */
    fun wave(v: View, wave: Int) {
        if (!active || !onGlass(v) || v.width == 0) return
        val p = IntArray(2)
        v.getLocationOnScreen(p)
        request(
            Rect(
                p[0],
                p[1],
                p[0] + v.width,
                p[1] + v.height,
            ),
            wave = wave,
        )
    }

    // A hint is sent only for a laid-out, shown view in a focused window while inFront() holds.
    private fun onGlass(v: View): Boolean = v.isLaidOut && v.isShown && v.hasWindowFocus() && inFront()

    /** The repainted box: centered on the text area, width = max(old, new), padded. */
    private fun textBox(v: TextView, old: String, new: String): Rect {
        val p = IntArray(2)
        v.getLocationOnScreen(p)
        // Using the wider of old and new text means the box covers both the pixels being erased
        // and the ones being drawn.
        val wmax = ceil(max(v.paint.measureText(old), v.paint.measureText(new))).toInt()
        // This is the horizontal center of the content area between the left and right paddings.
        val cx = p[0] + v.paddingLeft + (v.width - v.paddingLeft - v.paddingRight) / 2
        return box(cx, wmax, p[1], p[1] + v.height, PAD)
    }

    // ---- the geometry ----

    /**
     * Hand a screen rect to the sink if one is registered (only unflagged requests), otherwise convert it to panel
     * coordinates and write it into the ring.
     */
    private fun request(screen: Rect, flags: Int = 0, wave: Int = WAVE_REGAL) {
        val direct = sink
        if (direct != null) {
            // While a sink is set, flagged hints such as live boxes are dropped. They reach
            // neither the sink nor the ring.
            if (flags == 0) direct(screen, wave)
            return
        }
        val ring = ring ?: return
        // If the rotation cannot be read, it falls back to 0, which makes toPanel the identity.
        val rotation = try { display?.rotation ?: 0 } catch (_: Exception) { 0 }
        val r = toPanel(screen, rotation, panelW, panelH)
        // The rect is clipped to the panel. A box entirely off the panel, or empty after clipping,
        // writes no slot.
        if (!r.intersect(0, 0, panelW, panelH) || r.isEmpty) return
        try {
            // The release fence orders the slot writes before the head moves.
            val head = ring.getInt(OFF_HEAD)
            // Seq starts at the stored head when the ring is attached and rises by one for each
            // written slot.
            seq = seq + 1
            put(ring, head, r, wave, seq, flags)
            VarHandle.releaseFence()
            ring.putInt(OFF_HEAD, head + 1)
        } catch (e: Exception) {
            Log.w(TAG, "update request dropped: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "BookedUi/region"
        private const val DAEMON = "/system/bin/epdbridge" // the daemon's presence enables the update ring

        // ---- the update-ring format ----
        // Little-endian.
        const val RING_BYTES = 3088 // 16-byte header + 256 * 12-byte slots
        private const val OFF_MAGIC = 0 // u32 magic
        private const val OFF_VERSION = 4 // u32 1 = this format
        const val OFF_HEAD = 8 // u32 head, incremented after each slot is written
        // Slot: x, y, w, h as u16 in portrait panel pixels, wave u8, flags u8, seq u16.
        const val OFF_SLOTS = 16
        private const val SLOT_BYTES = 12
        private const val RING_SLOTS = 256

        const val WAVE_GC16 = 2 // full refresh
        const val WAVE_REGAL = 5 // partial refresh, the default

        /** OR'able update flag marking a live box. */
        const val FLAG_LIVE_BOX = 0x80

        private const val MAGIC = 0x52445045 // 'E','P','D','R' little-endian

        /** Padding on every side of a text box. */
        const val PAD = 12

        /** The hint receiver used instead of the ring when set. */
        @JvmStatic
        var sink: ((Rect, Int) -> Unit)? = null

        /** A box of width [w] centered on [cx], spanning [top]..[bottom], padded by [pad] on every side. */
        fun box(cx: Int, w: Int, top: Int, bottom: Int, pad: Int): Rect {
            // Half is rounded up. For w=7, cx=100 and pad=12, the box runs from 84 to 116.
            val half = (w + 1) / 2
            return Rect(cx - half - pad, top - pad, cx + half + pad, bottom + pad)
        }

        /** Write one slot: coordinates clamped to the u16 the format carries. */
        fun put(buf: ByteBuffer, head: Int, r: Rect, wave: Int, seq: Int, flags: Int = 0) {
            // The mask works as a modulo only because RING_SLOTS is a power of two. Head 257 goes
            // to slot 1, at offset 16 + 12 = 28. A head that has wrapped negative still lands in
            // 0..255.
            val o = OFF_SLOTS + (head and (RING_SLOTS - 1)) * SLOT_BYTES
            buf.putShort(o, r.left.coerceIn(0, 0xFFFF).toShort())
            buf.putShort(o + 2, r.top.coerceIn(0, 0xFFFF).toShort())
            // Width and height are at least 1, so a slot never carries an empty box. Sizes above
            // 0xFFFF saturate instead of wrapping.
            buf.putShort(o + 4, r.width().coerceIn(1, 0xFFFF).toShort())
            buf.putShort(o + 6, r.height().coerceIn(1, 0xFFFF).toShort())
            buf.put(o + 8, wave.toByte())
            buf.put(o + 9, flags.toByte())
            // Only the low 16 bits of seq are stored, so it wraps every 65536 requests.
            buf.putShort(o + 10, seq.toShort())
        }

        // ---- geometry ----

        /** Screen rect (from getLocationOnScreen) → portrait panel rect for the given display rotation. */
        fun toPanel(r: Rect, rotation: Int, panelW: Int, panelH: Int): Rect = when (rotation) {
            // Example at ROTATION_90 with panelW 1072: screen (0,0,100,50) becomes
            // (1022,0,1072,100).
            Surface.ROTATION_90 -> Rect(panelW - r.bottom, r.left, panelW - r.top, r.right)
            Surface.ROTATION_180 -> Rect(panelW - r.right, panelH - r.bottom, panelW - r.left, panelH - r.top)
            Surface.ROTATION_270 -> Rect(r.top, panelH - r.right, r.bottom, panelH - r.left)
            else -> Rect(r) // portrait: identity
        }
    }
}
