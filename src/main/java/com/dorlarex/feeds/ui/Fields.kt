/*
 * Builds the app's styled text input. Both the keyboard's Done action and a hardware Enter call
 * the given callback once per press. Multi-line mode only wraps long text up to four lines and
 * keeps the same single-line action handling.
 */
package com.dorlarex.feeds.ui

import android.content.Context
import android.graphics.Typeface
import android.text.InputType
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.dorlarex.ui.Palette
import com.dorlarex.ui.Ui

/** Text fields for the screens and sheets. */
object Fields {

    /**
     * A one-line field whose keyboard action, or Enter, calls [onDone]. With [multi] a long
     * address wraps over a few lines instead of scrolling, and Enter still calls [onDone].
     */
    fun field(ctx: Context, hint: String, multi: Boolean = false, onDone: () -> Unit): EditText =
        EditText(ctx).apply {
            // A plain text type without the multi-line flag keeps the action key and Enter as Done.
            inputType = InputType.TYPE_CLASS_TEXT
            imeOptions = EditorInfo.IME_ACTION_DONE
            // Turning off horizontal scrolling lets the text wrap while the input type stays
            // single-line.
            if (multi) { setHorizontallyScrolling(false); maxLines = 4 }
            this.hint = hint
            textSize = 17f
            // Weight 400 is the regular weight, without italics.
            typeface = Typeface.create(Typeface.DEFAULT, 400, false)
            setTextColor(Palette.INK)
            background = Ui.rounded(ctx, Palette.PAPER, Palette.INK, 8f)
            setPadding(Ui.dp(ctx, 12f), Ui.dp(ctx, 10f), Ui.dp(ctx, 12f), Ui.dp(ctx, 10f))
            // Other editor actions return false and fall to the platform's default handling.
            setOnEditorActionListener { _, action, e ->
                if (action == EditorInfo.IME_ACTION_DONE || e?.keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Enter comes as a press and a release; only the press acts.
                    if (e == null || e.action == KeyEvent.ACTION_DOWN) onDone()
                    // The release of Enter is consumed too, though nothing is called for it.
                    true
                } else false
            }
        }
}
