/*
 * Redraws every widget id the system asks to update, making one Widgets.draw call per id.
 */
package com.dorlarex.feeds

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

/** Home-screen widget showing feed headlines. */
class HeadlinesWidget : AppWidgetProvider() {
    override fun onUpdate(ctx: Context, m: AppWidgetManager, ids: IntArray) {
        for (id in ids) Widgets.draw(ctx, m, id, true)
    }
}
