/*
 * Shows a list one page at a time. The page size is unknown until the first onMeasure, which
 * divides the height left after the bar and hairline by the row height. Until then perPage is 0
 * and show does nothing. setItems, turn and a change of size all go through show, which clamps the
 * page, rebuilds only that page's rows, refreshes the bar and tells the onPageShown listener.
 */
package com.dorlarex.ui

import android.content.Context
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import kotlin.math.max

/**
 * A list shown a page at a time, never scrolled: as many rows of [rowHeightDp] as the height
 * holds (at least one), with a page bar below. [row] builds the view for an item and its index
 * in the whole list. Rows are built only for the page shown.
 */
class PagedListView<T>(
    ctx: Context,
    rowHeightDp: Float,
    private val row: (item: T, index: Int) -> View,
) : LinearLayout(ctx) {

    /** Where [setItems] puts the list: the first page, or the page already shown. */
    enum class Place { FIRST, KEEP }

    /** Which items a page holds, for the current page size. */
    class Paging(val perPage: Int) {
        /** The indices of [page]; the last page's range may pass the end of the items. */
        fun range(page: Int): IntRange = page * perPage until (page + 1) * perPage
    }

    /**
     * At least one pixel, so the division in onMeasure never divides by zero.
     */
    private val rowPx = max(1, Ui.dp(ctx, rowHeightDp))
    private var items: List<T> = emptyList()
    private var page = 0
    // 0 until the first measure tells how many rows fit.
    private var perPage = 0
    private var onPageShown: (Int) -> Unit = {}

    /** With one page or none, the bar is not shown. */
    var hideSinglePage = false
        set(v) { field = v; showBar() }

    private val rows = Ui.vertical(ctx)
    private val empty = Ui.text(ctx, "", 17f).apply { gravity = Gravity.CENTER }
    /**
     * The arrows step through turn, so they stop at the first and last page.
     */
    private val prev = arrow(Icon.PREVIOUS, "Previous page", -1)
    private val next = arrow(Icon.NEXT, "Next page", 1)
    private val where = Ui.text(ctx, "", 17f, 500).apply { gravity = Gravity.CENTER }
    /**
     * Held in a field so that onMeasure reserves the same height that compactBar set.
     */
    private var barDp = 64f
    private val line = Ui.hairline(ctx)
    private val bar = Ui.horizontal(ctx).apply {
        gravity = Gravity.CENTER_VERTICAL
        addView(prev)
        addView(where, Ui.weighted())
        addView(next)
    }

    init {
        orientation = VERTICAL
        addView(rows, Ui.fill())
        addView(line)
        // rows takes all the height that the hairline and bar leave, through the weight in
        // Ui.fill.
        addView(bar, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(ctx, barDp)))
    }

    private fun arrow(icon: Icon, label: String, step: Int) = ImageView(context).apply {
        setImageDrawable(IconDrawable(icon, Ui.dp(context, 28f), Palette.INK))
        scaleType = ImageView.ScaleType.CENTER
        contentDescription = label
        isFocusable = true
        setOnClickListener { turn(step) }
        layoutParams = LayoutParams(Ui.dp(context, 72f), ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /** A smaller page bar, for lists of short rows. */
    fun compactBar() {
        barDp = 44f
        // Changes the existing layout params in place. The requestLayout below makes onMeasure
        // reserve 44dp instead of 64dp, so more rows can fit.
        bar.layoutParams.height = Ui.dp(context, barDp)
        where.textSize = 15f
        prev.layoutParams.width = Ui.dp(context, 56f)
        next.layoutParams.width = Ui.dp(context, 56f)
        requestLayout()
    }

    fun setEmptyText(s: String) {
        empty.text = s
    }

    /** [l] hears the page each time one is shown, also after [setItems]. */
    fun setOnPageShown(l: (page: Int) -> Unit) {
        onPageShown = l
    }

    /**
     * Before the first measure perPage is 0, so every range it gives is empty.
     */
    fun paging() = Paging(perPage)

    fun setItems(items: List<T>, place: Place = Place.FIRST) {
        this.items = items
        // With KEEP the page stays as it is; show clamps it if the new list has fewer pages.
        if (place == Place.FIRST) page = 0
        show()
    }

    /** Page Down and Page Up turn the page; other keys are left to the caller. */
    fun onPageKey(keyCode: Int): Boolean = when (keyCode) {
        KeyEvent.KEYCODE_PAGE_DOWN -> { turn(1); true }
        KeyEvent.KEYCODE_PAGE_UP -> { turn(-1); true }
        else -> false
    }

    /**
     * Rounds up: 17 items at 8 per page give (17 + 7) / 8 = 3 pages. An empty list still counts as
     * one page.
     */
    private fun pages() = if (perPage == 0) 1 else max(1, (items.size + perPage - 1) / perPage)

    private fun turn(step: Int) {
        // On the first or last page a step past the end leaves p equal to page, so nothing is
        // rebuilt and the listener is not called.
        val p = (page + step).coerceIn(0, pages() - 1)
        if (p == page) return
        page = p
        show()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The bar's room is kept even when it is hidden, so the page size does not depend on it.
        val room = MeasureSpec.getSize(heightMeasureSpec) - paddingTop - paddingBottom -
            Ui.dp(context, barDp) - max(1, Ui.dp(context, 1f))
        // For example, 600px of room and rows of 112px give 5 rows; a height too small for one row
        // still gives 1.
        val fit = max(1, room / rowPx)
        if (fit != perPage) {
            // The first item shown stays on the page shown.
            if (perPage > 0) page = page * perPage / fit
            perPage = fit
            // Runs before super.onMeasure, so the rebuilt rows are measured in this same pass.
            show()
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private fun show() {
        if (perPage == 0) return
        page = page.coerceIn(0, pages() - 1)
        rows.removeAllViews()
        if (items.isEmpty()) {
            // With no items, the empty text fills the whole rows area.
            rows.addView(empty, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        } else {
            for (i in paging().range(page)) {
                // The range of the last page can pass the end of the list, so the loop stops at
                // the last item.
                if (i >= items.size) break
                // Each row gets a fixed height of rowPx, which matches the count that onMeasure
                // worked out.
                rows.addView(row(items[i], i), LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowPx))
            }
        }
        showBar()
        // Called on every show, including when a change of size moves the page.
        onPageShown(page)
    }

    private fun showBar() {
        // The bar and its hairline hide and show together; onMeasure keeps their room either way.
        val shown = if (hideSinglePage && pages() <= 1) View.GONE else View.VISIBLE
        bar.visibility = shown
        line.visibility = shown
        where.text = "${page + 1} of ${pages()}"
        // The arrow that has no page to go to is greyed.
        prev.alpha = if (page > 0) 1f else 0.3f
        next.alpha = if (page < pages() - 1) 1f else 0.3f
    }
}
