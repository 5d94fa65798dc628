/*
 * Lays out a bottom sheet as a vertical stack: a hairline, the title bar with its close control, a
 * ScrollView wrapping body, and then any footer buttons appended after it. The close function
 * given to the constructor runs only from the close control. onClosed is stored here for
 * SheetHost.close to run.
 */
package com.dorlarex.ui

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView

/**
 * A bottom sheet: a title bar with a close control, the [body] (scrolling when it is taller than
 * the room left), and an optional footer button. Shown by [SheetHost.open].
 */
class Sheet(ctx: Context, title: String, close: () -> Unit) : LinearLayout(ctx) {

    /** Rows and any other views, top to bottom in the order added. */
    val body: LinearLayout = Ui.vertical(ctx)

    /** Runs once each time the sheet goes, however it goes. */
    var onClosed: (() -> Unit)? = null

    init {
        orientation = VERTICAL
        setBackgroundColor(Palette.PAPER)
        // Taps on the sheet stay on it and do not reach the scrim behind.
        isClickable = true
        // Leaves 12dp of space below the last row or footer.
        setPadding(0, 0, 0, Ui.dp(ctx, 12f))
        addView(Ui.hairline(ctx))
        addView(Ui.horizontal(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            // Grows with the user's font scale so that the 20sp title fits.
            minimumHeight = Ui.dpText(ctx, 56f)
            setPadding(Ui.dp(ctx, 20f), 0, Ui.dp(ctx, 8f), 0)
            addView(Ui.text(ctx, title, 20f, 700).apply {
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
            }, Ui.weighted())
            addView(ImageView(ctx).apply {
                setImageDrawable(IconDrawable(Icon.CLOSE, Ui.dp(ctx, 24f), Palette.INK))
                scaleType = ImageView.ScaleType.CENTER
                contentDescription = "Close"
                isFocusable = true
                // Only calls the function the creator passed in; removing the sheet is up to that
                // function.
                setOnClickListener { close() }
            }, LayoutParams(Ui.dp(ctx, 48f), Ui.dp(ctx, 48f)))
        })
        // Weight lets the scroll shrink to the room left when the body is too tall.
        addView(ScrollView(ctx).apply { addView(body) },
            LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }

    /** An option row in the body, with an optional second line. */
    fun row(text: String, detail: String? = null, onClick: () -> Unit) {
        // A null detail becomes an empty string, which Rows.row leaves out.
        body.addView(Rows.row(context, text, detail ?: "", onClick = onClick))
    }

    /** A filled button below the body. */
    fun footer(label: String, onClick: () -> Unit) {
        // Appended after the ScrollView, so the button stays below the body; each call adds
        // another button. Ui.button sets LinearLayout params, so the cast holds. A filled button
        // is full width, less the 20dp margins set here.
        addView(Ui.button(context, label, filled = true, onClick = onClick).apply {
            (layoutParams as LayoutParams).apply {
                val m = Ui.dp(context, 20f)
                leftMargin = m; rightMargin = m; topMargin = Ui.dp(context, 8f)
            }
        })
    }
}
