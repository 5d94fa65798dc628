/*
 * Redraws every widget id the system asks to update, through Widgets.draw with the last argument
 * false.
 */
package com.dorlarex.feeds

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

class UnreadWidget : AppWidgetProvider() {
    override fun onUpdate(ctx: Context, m: AppWidgetManager, ids: IntArray) {
        for (id in ids) Widgets.draw(ctx, m, id, false)
    }
}
