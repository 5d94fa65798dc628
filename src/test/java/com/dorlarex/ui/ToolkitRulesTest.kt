/*
 * Robolectric tests, with native graphics, for the UI toolkit's rules: paging and page keys in a
 * paged list, the ways a sheet host closes its sheets, Ui builder sizes and system-bar insets, the
 * night and day palette, and DaemonRegion's hints and ring records. Each test builds real views,
 * lays them out at a fixed pixel size with show, then checks measured sizes, visible texts or
 * captured callbacks. The region test sets the shared sink and clears it in finally. The palette
 * test switches qualifiers, and only activities built after the switch see the day configuration.
 */
package com.dorlarex.ui

import android.graphics.Color
import android.graphics.Insets
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Native graphics mode gives views and text real font metrics, so the measured widths compared
 * below are real sizes.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
class ToolkitRulesTest : ToolkitTest() {

    /**
     * Builds a list of `items` strings shown as text rows and records each page index it reports
     * into `shown`; the height the caller lays it out at decides how many rows fit a page.
     */
    private fun list(items: Int, shown: MutableList<Int> = ArrayList()) =
        PagedListView<String>(a, 60f) { s, _ -> Ui.text(a, s) }.apply {
            compactBar()
            setOnPageShown { shown += it }
            setItems(List(items) { "item $it" })
        }

    @Test fun pagedListRangesKeepAndKeys() {
        val shown = ArrayList<Int>()
        // This height is 4 px short of 11 rows of 60 dp. The ranges expected below show 10 rows a
        // page, so 25 items make 0-based pages 0, 1 and 2, and the last page holds items 20 to 24.
        val l = show(list(25, shown), 480, 11 * Ui.dp(a, 60f) - 4)
        // The last page's range runs past the items; the screens drop what is not there.
        assertEquals(20..29, l.paging().range(2))
        // With &&, the second Page Down runs only if the first was taken; together they turn from
        // page 0 to page 1, then to page 2.
        assertTrue(l.onPageKey(KeyEvent.KEYCODE_PAGE_DOWN) && l.onPageKey(KeyEvent.KEYCODE_PAGE_DOWN))
        assertTrue(l.onPageKey(KeyEvent.KEYCODE_PAGE_DOWN)) // taken at the last page, but no turn
        assertFalse(l.onPageKey(KeyEvent.KEYCODE_VOLUME_DOWN) || l.onPageKey(KeyEvent.KEYCODE_VOLUME_UP))
        // Page 0 is reported along with the two turns, and the refused turn at the last page adds
        // nothing.
        assertEquals(listOf(0, 1, 2), shown)
        // Kept on page 3 of a list that now has 2 pages: the last page.
        l.setItems(List(12) { "item $it" }, PagedListView.Place.KEEP)
        // 12 items at 10 a page make 2 pages, so the kept page is the last one, showing items 10
        // and 11.
        assertTrue(find(l, "2 of 2") != null && find(l, "item 11") != null)
        l.hideSinglePage = true
        idle()
        assertTrue(find(l, "Next page")!!.isShown)
        l.setItems(List(12) { "item $it" })
        assertTrue(find(l, "1 of 2") != null && find(l, "item 0") != null)

        // Shorter than one row: still a row a page.
        val small = show(list(3), 480, Ui.dp(a, 30f))
        // 30 dp fits no whole 60 dp row, yet a page still holds one item, so 0-based page 1 is
        // item 1 alone and 3 items make 3 pages.
        assertEquals(1..1, small.paging().range(1))
        assertTrue(find(small, "1 of 3") != null)
    }

    @Test fun sheetClosingWays() {
        val host = SheetHost(a)
        host.setContent(Ui.text(a, "The screen"))
        a.setContentView(host)
        val closed = IntArray(3)
        fun sheet(i: Int, title: String) = Sheet(a, title) { host.close() }.apply {
            onClosed = { closed[i]++; host.close() } // a close from onClosed does nothing more
        }
        val first = sheet(0, "First")
        val second = sheet(1, "Second")
        host.open(first)
        // Opening a second sheet while one is open is expected to detach the first and run its
        // onClosed once, leaving the second's count at 0.
        host.open(second)
        assertNull(first.parent)
        assertEquals(listOf(1, 0), closed.take(2))
        idle()
        // A tap on the sheet stays there; one on the scrim above it closes.
        tap(second, "Second")
        assertTrue(host.isOpen)
        // (10, 10) is near the window's top-left corner, above the sheet, so this tap lands on the
        // scrim.
        tapAt(host.rootView, 10f, 10f)
        assertFalse(host.isOpen)
        assertEquals(listOf(1, 1), closed.take(2))
        // The close control; a field takes focus right after open; a long body keeps its footer in sight.
        val third = sheet(2, "Third")
        val field = EditText(a)
        third.body.addView(field)
        repeat(40) { third.row("Row $it") {} }
        third.footer("Save") {}
        host.open(third)
        assertTrue(field.requestFocus())
        idle()
        val save = find(third, "Save")!!
        // save.bottom is in its parent's coordinates; adding the sheet's top gives a position in
        // the host that can be compared with the host's height, though 40 rows overflow the body.
        assertTrue(save.isShown && third.top + save.bottom <= host.height)
        tap(third, "Close")
        // Each sheet closed exactly once, even though every onClosed calls host.close() again.
        assertEquals(listOf(1, 1, 1), closed.toList())
        assertFalse(host.isOpen)
    }

    @Test fun uiSizesButtonsAndInsets() {
        // Steppers after a weighted label keep their own width; fill() takes the height left.
        val label = Ui.text(a, "Size  18")
        val minus = Ui.button(a, "−", false, height = 48f, textSize = 15f, onClick = {})
        val ok = Ui.button(a, "OK", filled = true) {}
        val filled = View(a)
        val root = Ui.vertical(a).apply {
            addView(Ui.horizontal(a).apply {
                addView(label, Ui.weighted())
                addView(minus)
            })
            addView(ok)
            addView(filled, Ui.fill())
            addView(Ui.hairline(a))
        }
        show(root, 480, 700)
        assertEquals(Ui.dp(a, 48f), minus.height)
        // The stepper keeps a nonzero width of at most half the row, and the weighted label takes
        // exactly the rest of the 480 px.
        assertTrue(minus.width in 1..240 && label.width + minus.width == 480)
        assertEquals(480 to Ui.dp(a, 52f), ok.width to ok.height)
        // The row is as tall as the 48 dp stepper, the filled button is 52 dp and the hairline 1
        // px; at 1 px a dp this gives 700 - 48 - 52 - 1 = 599.
        assertEquals(700 - minus.height - ok.height - 1, filled.height)
        // Its own params before it is added: the toast sets margins on them.
        assertTrue(Ui.button(a, "OK", filled = true) {}.layoutParams is LinearLayout.LayoutParams)
        assertEquals(700, Ui.text(a, "Bold", 15f, 700).typeface.weight)

        // Keyboard and bars: the padding clears whichever reaches further.
        val v = FrameLayout(a)
        Ui.insetForSystemBars(v)
        v.dispatchApplyWindowInsets(WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48))
            .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build())
        // The bottom padding takes the larger bottom inset, max(48, 300) = 300; the top keeps the
        // bars' 24 and the sides stay 0.
        assertEquals(listOf(0, 24, 0, 300), listOf(v.paddingLeft, v.paddingTop, v.paddingRight, v.paddingBottom))

        RuntimeEnvironment.setFontScale(1.5f)
        val app = RuntimeEnvironment.getApplication()
        // dpText scales the dp size by the font scale and rounds; at 1 px a dp, 64 becomes 96.
        assertEquals(Math.round(Ui.dp(app, 64f) * 1.5f), Ui.dpText(app, 64f))
    }

    @Test @Config(qualifiers = "+night")
    fun paletteFollowsNight() {
        assertTrue(Palette.isNight(a))
        Palette.apply(a)
        val night = Palette.INK
        assertEquals(Palette.PAPER, (a.window.decorView.background as ColorDrawable).color)
        assertTrue(Color.luminance(Palette.PAPER) < Color.luminance(night))
        // Only activities built after this line see the day configuration, so a fresh one is built
        // next.
        RuntimeEnvironment.setQualifiers("+notnight")
        val day = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        assertFalse(Palette.isNight(day))
        Palette.apply(day)
        assertTrue(Color.luminance(Palette.PAPER) > Color.luminance(Palette.INK))
    }

    @Test fun daemonRegionHintRules() {
        val got = ArrayList<Pair<Rect, Int>>()
        val v = Ui.text(a, "1", 20f)
        show(v, 200, 40)
        val p = IntArray(2).also { v.getLocationOnScreen(it) }
        try {
            // Every DaemonRegion shares this sink, so it is set inside try and cleared in finally,
            // even when an assertion fails.
            DaemonRegion.sink = { r, w -> got += r to w }
            val region = DaemonRegion(a)
            region.liveBox(v) // flagged: dropped while a sink is set
            region.region(v)
            // region(v) sends the view's 200 x 40 box, grown by 12 px on every side, with
            // WAVE_REGAL. A view at (0, 0) gives (-12, -12, 212, 52). Since this is the only
            // entry, liveBox sent nothing.
            assertEquals(listOf(Rect(p[0] - 12, p[1] - 12, p[0] + 212, p[1] + 52) to DaemonRegion.WAVE_REGAL), got)
            region.digits(v, "1")
            region.digits(v, "1000")
            region.digits(v, "1")
            // Three digits calls add only two hints. The first call, with the unchanged text "1",
            // is expected to send none.
            assertEquals(3, got.size)
            // Growing and shrinking both repaint the width of the wider text.
            val wide = v.paint.measureText("1000")
            assertEquals(got[1].first, got[2].first)
            assertTrue(got[1].first.width() >= wide + 2 * DaemonRegion.PAD && got[1].first.top == p[1] - 12)
            v.visibility = View.INVISIBLE
            region.wave(v, DaemonRegion.WAVE_GC16)
            // A hidden view gets no hint, so the count stays 3.
            assertEquals(3, got.size)
        } finally {
            DaemonRegion.sink = null
        }
        // The ring's geometry.
        assertEquals(Rect(84, 0, 116, 30), DaemonRegion.box(100, 7, 12, 18, 12))
        val r = Rect(0, 0, 100, 50)
        // toPanel maps a rectangle in rotated screen coordinates onto the 1072 x 1448 panel. For
        // ROTATION_90, x runs from 1072 - bottom to 1072 - top and y from left to right, giving
        // (1022, 0, 1072, 100).
        assertEquals(Rect(1022, 0, 1072, 100), DaemonRegion.toPanel(r, Surface.ROTATION_90, 1072, 1448))
        // For ROTATION_180 both axes flip: (1072 - 100, 1448 - 50, 1072 - 0, 1448 - 0).
        assertEquals(Rect(972, 1398, 1072, 1448), DaemonRegion.toPanel(r, Surface.ROTATION_180, 1072, 1448))
        // For ROTATION_270, x runs from top to bottom and y from 1448 - right to 1448 - left,
        // giving (0, 1348, 50, 1448).
        assertEquals(Rect(0, 1348, 50, 1448), DaemonRegion.toPanel(r, Surface.ROTATION_270, 1072, 1448))
        val buf = ByteBuffer.allocate(DaemonRegion.RING_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        // Out-of-range input on purpose: negative and oversized coordinates, an empty span at x
        // -5, and 65537, which needs more than 16 bits.
        DaemonRegion.put(buf, 257, Rect(-5, 10, -5, 70000), DaemonRegion.WAVE_GC16, 65537, DaemonRegion.FLAG_LIVE_BOX)
        val o = DaemonRegion.OFF_SLOTS + 12
        // Expected values at 12 bytes past OFF_SLOTS: -5 reads as 0, 10 stays 10, the third short
        // is 1, 70000 is capped at 0xFFFF, two single bytes follow, and 65537 keeps only its low
        // 16 bits, which is 1.
        assertEquals(listOf(0, 10, 1, 0xFFFF, 2, 0x80, 1), listOf(buf.getShort(o).toInt(), buf.getShort(o + 2).toInt(),
            buf.getShort(o + 4).toInt(), buf.getShort(o + 6).toInt() and 0xFFFF, buf.get(o + 8).toInt(),
            buf.get(o + 9).toInt() and 0xFF, buf.getShort(o + 10).toInt()))
    }
}
