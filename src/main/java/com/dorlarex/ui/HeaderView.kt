/*
 * Builds a screen's top bar as a horizontal LinearLayout with three children in fixed order: the
 * back ImageView, the single-line title that takes the width left over, and a row that holds the
 * text actions. The back control stays gone until setNavigation shows it. Actions pile up with
 * each addText until clearActions empties the row. Colours are read from Palette when the views
 * are made.
 */
package com.dorlarex.ui

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

/**
 * A screen's header: an optional back control, the title, then text actions at the end.
 * The title is set through [setTitle] only: a `title` property here would shadow the
 * screens' own inside `header.apply { }`.
 */
class HeaderView(ctx: Context) : LinearLayout(ctx) {

    private val back = ImageView(ctx).apply {
        setImageDrawable(IconDrawable(Icon.BACK, Ui.dp(ctx, 24f), Palette.INK))
        scaleType = ImageView.ScaleType.CENTER
        contentDescription = "Back"
        isFocusable = true
        visibility = View.GONE
        // A 48dp-wide tap target as tall as the bar, with the 24dp icon centred in it.
        layoutParams = LayoutParams(Ui.dp(ctx, 48f), ViewGroup.LayoutParams.MATCH_PARENT)
    }
    /**
     * Weighted, in the init block below, so a long title is cut short with an ellipsis instead of
     * pushing the actions off the bar.
     */
    private val heading = Ui.text(ctx, "", 20f, 700).apply {
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        setPadding(Ui.dp(ctx, 8f), 0, Ui.dp(ctx, 8f), 0)
    }
    private val actions = Ui.horizontal(ctx).apply { gravity = Gravity.CENTER_VERTICAL }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(Palette.PAPER)
        setPadding(Ui.dp(ctx, 8f), 0, Ui.dp(ctx, 12f), 0)
        // Grows with the user's font scale so that the 20sp title still fits.
        minimumHeight = Ui.dpText(ctx, 56f)
        addView(back)
        addView(heading, Ui.weighted())
        addView(actions)
    }

    fun setTitle(t: String) {
        heading.text = t
    }

    /** Shows the back control, running [onClick] when tapped. */
    fun setNavigation(onClick: () -> Unit) {
        back.visibility = View.VISIBLE
        // A second call replaces the listener. Nothing here hides the back control again.
        back.setOnClickListener { onClick() }
    }

    /** A text action at the end; [primary] gives it the filled ink look. */
    fun addText(label: String, primary: Boolean = false, onClick: () -> Unit) {
        // A primary action gets paper text on a rounded ink fill; the others get ink text and no
        // background.
        actions.addView(Ui.text(context, label, 15f, if (primary) 700 else 500,
            if (primary) Palette.PAPER else Palette.INK).apply {
            gravity = Gravity.CENTER
            maxLines = 1
            setPadding(Ui.dp(context, 12f), Ui.dp(context, 8f), Ui.dp(context, 12f), Ui.dp(context, 8f))
            if (primary) background = Ui.rounded(context, Palette.INK, null, 12f)
            isFocusable = true
            setOnClickListener { onClick() }
        }, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            // The 4dp left margin keeps neighbouring actions apart.
            leftMargin = Ui.dp(context, 4f)
        })
    }

    /** Removes the [addText] actions; title and back control stay. */
    fun clearActions() {
        actions.removeAllViews()
    }
}
