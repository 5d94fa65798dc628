/*
 * Tests the app's view toolkit on a real Robolectric activity. ToolkitTest supplies the shared
 * steps: it shows a view at a fixed pixel size, runs the main looper, finds a view by its exact
 * text or description, and taps by sending down and up touches to the root view. The concrete
 * tests cover paged lists, sheets, the header bar, settings rows and toggles, the tab bar, and the
 * display-region calls. Each test builds its views and shows them, then idles so layout and posted
 * clicks run, before it taps and checks. Nearly every helper depends on the lazily made activity
 * "a".
 */
package com.dorlarex.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Shared by the toolkit tests: a real activity, views laid out at a set size, taps as touches. */
abstract class ToolkitTest {
    /**
     * The activity is built on first use, taken through its lifecycle and given window focus. All
     * views in a test share it.
     */
    val a: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true).get() }

    /**
     * Runs everything posted to the main looper, including layout passes and the click a view
     * posts on finger up.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Puts [v] on screen at [w]×[h] px and runs the layout pass. */
    fun <V : View> show(v: V, w: Int, h: Int): V {
        a.setContentView(FrameLayout(a).apply { addView(v, FrameLayout.LayoutParams(w, h)) })
        idle()
        return v
    }

    /** The view under [root] showing [label] as text or description, or null. */
    fun find(root: View, label: String): View? {
        val out = ArrayList<View>()
        root.findViewsWithText(out, label, View.FIND_VIEWS_WITH_TEXT or View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        // findViewsWithText matches any case-insensitive substring, so "item 1" would also find
        // "item 10". The exact comparison keeps only the view whose text, or whose description if
        // it is not a TextView, equals the label.
        return out.firstOrNull { (it as? TextView)?.text?.toString() ?: it.contentDescription.toString() == label }
    }

    /** A finger down and up at the middle of [v], sent to the window as the system would. */
    fun tap(v: View) {
        val p = IntArray(2)
        v.getLocationInWindow(p)
        // Window coordinates are used because the touch is dispatched from the root view, so it
        // goes through the same hit testing and parent interception as a real touch.
        tapAt(v.rootView, p[0] + v.width / 2f, p[1] + v.height / 2f)
    }

    fun tap(root: View, label: String) = tap(find(root, label)!!)

    fun tapAt(root: View, x: Float, y: Float) {
        // Down and up share one timestamp, so the gesture is a tap and never a long press.
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val e = MotionEvent.obtain(t, t, action, x, y, 0)
            root.dispatchTouchEvent(e)
            e.recycle()
        }
        // The idle runs the click handler that the view posted on the up event.
        idle()
    }

    /**
     * Draws the whole view into a new bitmap of its current laid-out size, which is 0 before
     * layout.
     */
    fun draw(v: View): Bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }

    /**
     * Counts pixels in r that exactly equal the color, so anti-aliased edges do not count.
     */
    fun count(b: Bitmap, r: Rect, color: Int): Int =
        (r.left until r.right).sumOf { x -> (r.top until r.bottom).count { y -> b.getPixel(x, y) == color } }
}

/**
 * The qualifiers set a 480×800 dp screen, so dp-based sizes are fixed for these tests.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
class ToolkitJobsTest : ToolkitTest() {

    // A property, as the screens have: `header.apply { setTitle(title) }` must bind it, not the header.
    private val title = "Everything"

    @Test fun pagedListPagesByArrowsAndKeys() {
        val shown = ArrayList<Int>()
        val built = ArrayList<Int>()
        // The item builder records each index it builds, which shows that only the rows of the
        // shown page are made.
        val list = PagedListView<String>(a, 60f) { s, i -> built += i; Ui.text(a, s) }.apply {
            compactBar()
            setEmptyText("Nothing here.")
            setOnPageShown { shown += it }
        }
        list.setItems(List(25) { "item $it" })
        // Ten rows of 60dp and the page bar fit, eleven do not.
        show(list, 480, 11 * Ui.dp(a, 60f) - 4)
        assertEquals((0..9).toList(), built)
        assertTrue(find(list, "1 of 3")!!.isShown)
        tap(list, "Next page")
        tap(list, "Next page")
        // Two next-page taps reach the last page, which holds items 20 to 24.
        assertTrue(find(list, "item 24")!!.isShown)
        assertNull(find(list, "item 19"))
        tap(list, "Next page") // no page after the last
        assertTrue(list.onPageKey(KeyEvent.KEYCODE_PAGE_UP))
        assertTrue(find(list, "2 of 3") != null)
        // Place.KEEP stays on the current page, which is 2 of 3 after PAGE_UP, so item 10 is still
        // shown.
        list.setItems(List(25) { "item $it" }, PagedListView.Place.KEEP)
        assertTrue(find(list, "item 10") != null)
        // Pages shown: 0 at first, 1 and 2 from the taps, nothing for the tap past the end, 1 from
        // PAGE_UP, and 1 again after the KEEP reload.
        assertEquals(listOf(0, 1, 2, 1, 1), shown)

        list.setItems(emptyList())
        idle()
        // With no items the empty text appears and the page bar stays, until hideSinglePage
        // removes it.
        assertTrue(find(list, "Nothing here.")!!.isShown)
        assertTrue(find(list, "Next page")!!.isShown)
        list.hideSinglePage = true
        idle()
        assertNull(find(list, "Next page")) // only shown views are found
    }

    @Test fun sheetOpensOverContentRunsAndCloses() {
        val host = SheetHost(a)
        host.setContent(Ui.text(a, "The screen"))
        a.setContentView(host)
        val ran = ArrayList<String>()
        var closed = 0
        val s = Sheet(a, "Mark read") { host.close() }
        s.row("Older than a day", "Everything before yesterday") { ran += "row" }
        s.footer("Save") { ran += "footer" }
        s.onClosed = { closed++ }
        // Back on a host with nothing open is not consumed.
        assertFalse(host.onBack())

        host.open(s)
        idle()
        assertTrue(host.isOpen && s.isShown)
        // The open sheet sits on the bottom edge inside the host's padding and is the topmost
        // child.
        assertEquals(host.height - host.paddingBottom, s.bottom)
        assertTrue(s.top > 0 && host.indexOfChild(s) == host.childCount - 1)
        tap(s, "Older than a day")
        tap(s, "Save")
        assertEquals(listOf("row", "footer"), ran)

        // Back closes the open sheet and removes it from the host. The later close() on an already
        // closed host does not call onClosed again, so it ran exactly once.
        assertTrue(host.onBack())
        assertFalse(host.isOpen)
        assertNull(s.parent)
        host.close()
        assertEquals(1, closed)
        assertFalse(host.onBack())
    }

    @Test fun headerTitleBackAndActions() {
        val ran = ArrayList<String>()
        val header = HeaderView(a).apply {
            setTitle(title)
            setNavigation { ran += "back" }
            addText("Find", primary = true) { ran += "find" }
            addText("Share", false) { ran += "share" }
        }
        show(header, 480, ViewGroup.LayoutParams.WRAP_CONTENT)
        assertTrue(find(header, "Everything")!!.isShown)
        // The navigation control is found by its description "Back".
        tap(header, "Back")
        tap(header, "Find")
        tap(header, "Share")
        assertEquals(listOf("back", "find", "share"), ran)
        // clearActions removes only the added actions. The back control and the title remain.
        header.clearActions()
        assertNull(find(header, "Find"))
        assertNull(find(header, "Share"))
        assertTrue(find(header, "Back")!!.isShown && find(header, "Everything") != null)
    }

    @Test fun rowsWithSubtitleTrailingAndToggle() {
        var imported = 0
        val toggle = Rows.Toggle(a, false, "Mark read on turn")
        val box = Ui.vertical(a).apply {
            // A tap anywhere on this row flips the toggle through the row's action.
            addView(Rows.row(a, "Mark read on turn", trailing = toggle) { toggle.on = !toggle.on })
            addView(Rows.row(a, "Import an OPML file", "From another reader") { imported++ })
            addView(Rows.row(a, "Feeds 1.0"))
        }
        show(box, 480, 600)
        assertTrue(find(box, "From another reader")!!.isShown)
        // The third row has neither subtitle nor action. Its text group holds only the title and
        // the row is not clickable, so tapping it leaves "imported" at 1.
        val plain = box.getChildAt(2) as LinearLayout
        assertEquals(1, (plain.getChildAt(0) as ViewGroup).childCount)
        assertFalse(plain.isClickable)
        tap(box, "Import an OPML file")
        tap(plain)
        assertEquals(1, imported)
        // A tap on the title or on the switch itself goes to the row.
        tap(box, "Mark read on turn")
        assertTrue(toggle.on)
        tap(toggle)
        assertFalse(toggle.on)
    }

    @Test fun tabBarDrawsIconsAndSelects() {
        val picked = ArrayList<Int>()
        val bar = TabBarView(a).apply {
            onSelect = { picked += it }
            setTabs(listOf(TabBarView.Tab("Home", Icon.BACK), TabBarView.Tab("Lists", Icon.NEXT)), 0)
        }
        show(bar, 480, ViewGroup.LayoutParams.WRAP_CONTENT)
        val pixels = draw(bar)
        // The second tab is inactive: an ink icon on paper.
        val cell = bar.getChildAt(1) as ViewGroup
        val icon = cell.getChildAt(0) as ImageView
        // The icon's bounds are relative to its cell, so they are offset by the cell's position to
        // get bar coordinates in the drawn bitmap.
        val r = Rect(icon.left, icon.top, icon.right, icon.bottom).apply { offset(cell.left, cell.top) }
        assertTrue(icon.drawable is IconDrawable)
        assertTrue(count(pixels, r, Palette.INK) > 20)
        tap(bar, "Lists")
        // A tap on the tab already selected does not call onSelect again, so only one selection is
        // recorded.
        tap(bar, "Lists")
        assertEquals(listOf(1), picked)
        assertEquals(1, bar.selected)
    }

    @Test fun daemonRegionHandsTheSinkTheViewsBox() {
        val got = ArrayList<Pair<Rect, Int>>()
        val v = View(a)
        a.setContentView(FrameLayout(a).apply {
            addView(v, FrameLayout.LayoutParams(100, 50).apply { leftMargin = 30; topMargin = 40 })
        })
        idle()
        val p = IntArray(2).also { v.getLocationOnScreen(it) }
        try {
            // The sink is a static hook, so it is cleared in finally to keep a failed check from
            // affecting other tests.
            DaemonRegion.sink = { r, w -> got += r to w }
            DaemonRegion(a).wave(v, DaemonRegion.WAVE_GC16)
            // The region reports the view's box in screen coordinates, 100×50 from its on-screen
            // origin, along with the waveform.
            assertEquals(listOf(Rect(p[0], p[1], p[0] + 100, p[1] + 50) to DaemonRegion.WAVE_GC16), got)
        } finally {
            DaemonRegion.sink = null
        }
        // No sink and no daemon: nothing is active, and digits only sets the text.
        val region = DaemonRegion(a).apply { attach() }
        val t = Ui.text(a, "3")
        // Without a sink, wave passes nothing on, so "got" keeps its single earlier call.
        region.wave(v, DaemonRegion.WAVE_GC16)
        region.digits(t, "4")
        assertFalse(region.active)
        assertEquals("4", t.text.toString())
        assertEquals(1, got.size)
    }
}
