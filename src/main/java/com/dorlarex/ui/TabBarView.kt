/*
 * Draws a horizontal row of equal-width tab cells, each an icon over a label, and tracks which
 * index is selected. setTabs stores the list and index, then build discards and recreates every
 * cell from that state; select and taps go through the same rebuild. A tap on an inactive cell
 * updates selected, rebuilds, then calls onSelect, so the callback already sees the new index.
 * onDraw adds a top hairline over the paper background.
 */
package com.dorlarex.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

/**
 * Tab bar. The selected tab is rendered as a dark ink pill on paper;
 * inactive tabs are ink-on-paper. Calls [onSelect] with the new index. Hairline
 * top border, paper background.
 */
class TabBarView(ctx: Context) : LinearLayout(ctx) {

    class Tab(val label: String, val icon: Icon)

    var selected = 0
        private set
    private var tabs: List<Tab> = emptyList()
    var onSelect: (Int) -> Unit = {}
    private val line = Paint().apply { color = Palette.HAIRLINE }

    init {
        orientation = HORIZONTAL
        setBackgroundColor(Palette.PAPER)
        // LinearLayout skips onDraw by default; without this the top hairline would never appear.
        setWillNotDraw(false)
        setPadding(Ui.dp(ctx, 8f), Ui.dp(ctx, 6f), Ui.dp(ctx, 8f), Ui.dp(ctx, 6f))
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dpText(ctx, 64f))
    }

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        // The hairline is one dp tall but never under one pixel: density 0.75 gives 1 px, density
        // 3 gives 3 px.
        val h = Math.max(1f, resources.displayMetrics.density)
        c.drawRect(0f, 0f, width.toFloat(), h, line)
    }

    fun setTabs(list: List<Tab>, chosen: Int) {
        // chosen is not range-checked; an index outside the list leaves every cell inactive.
        tabs = list; selected = chosen; build()
    }

    /** Update the active tab programmatically (no callback fired). */
    fun select(i: Int) {
        if (i == selected) return
        selected = i
        build()
    }

    private fun build() {
        removeAllViews()
        tabs.forEachIndexed { i, t ->
            val active = i == selected
            val ink = if (active) Palette.PAPER else Palette.INK
            val cell = Ui.vertical(context).apply {
                gravity = Gravity.CENTER
                // Zero width with weight 1 splits the row equally among the tabs.
                layoutParams = LayoutParams(0, LayoutParams.MATCH_PARENT, 1f).apply {
                    if (i > 0) leftMargin = Ui.dp(context, 6f)
                }
                background = if (active) Ui.rounded(context, Palette.INK, null, 14f) else null
                isClickable = true
                isFocusable = true
                isSelected = active
                contentDescription = t.label
                setOnClickListener {
                    if (i != selected) {
                        selected = i
                        build()
                        onSelect(i)
                    }
                }
            }
            // Vector icon
            cell.addView(ImageView(cell.context).apply {
                setImageDrawable(IconDrawable(t.icon, Ui.dp(context, 25f), ink))
                layoutParams = LinearLayout.LayoutParams(Ui.dp(context, 25f), Ui.dp(context, 25f))
                // Icon and label are hidden from accessibility so the cell's contentDescription is
                // read once.
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            })
            cell.addView(Ui.text(cell.context, t.label, 13f, if (active) 700 else 500, ink).apply {
                gravity = Gravity.CENTER
                setPadding(0, Ui.dp(context, 5f), 0, 0)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            })
            addView(cell)
        }
    }
}
