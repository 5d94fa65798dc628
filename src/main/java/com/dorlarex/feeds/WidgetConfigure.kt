/*
 * Lets the user choose what a newly placed widget shows: four fixed scopes, each folder and each
 * feed, listed as string keys in a paged list. Picking a row stores the key with Widgets.setScope,
 * draws the widget at once and finishes with RESULT_OK, while any other exit keeps the
 * RESULT_CANCELED result set at the start.
 */
package com.dorlarex.feeds

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import com.dorlarex.feeds.data.Db
import com.dorlarex.feeds.data.Store
import com.dorlarex.ui.HeaderView
import com.dorlarex.ui.PagedListView
import com.dorlarex.ui.Palette
import com.dorlarex.ui.Rows
import com.dorlarex.ui.Ui

/** Shown when a widget is placed: what should it show? */
class WidgetConfigure : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Palette.apply(this)
        val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID)
        // The cancelled result is set first, so leaving by back, or the early finish below,
        // reports that configuration did not complete for this widget id.
        setResult(RESULT_CANCELED, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) { finish(); return }

        val store = Store(Db.get(this).writableDatabase)
        // Keys are plain names or "folder:" and "feed:" followed by an id, and Widgets.name turns
        // each into its row title.
        val items = listOf("all", "today", "starred", "saved") +
            store.folders().map { "folder:${it.id}" } +
            store.feeds().map { "feed:${it.id}" }

        val list = PagedListView<String>(this, 60f, { key, _ ->
            Rows.row(this, Widgets.name(store, key),
                when {
                    key.startsWith("folder:") -> "Folder"
                    key.startsWith("feed:") -> "Feed"
                    else -> ""
                }) {
                Widgets.setScope(this, widgetId, key)
                val mgr = AppWidgetManager.getInstance(this)
                // Headlines drawing is chosen when the provider class name ends in
                // HeadlinesWidget, and missing widget info or provider gives false.
                val isHeadlines = mgr.getAppWidgetInfo(widgetId)?.provider?.className
                    ?.endsWith("HeadlinesWidget") == true
                Widgets.draw(this, mgr, widgetId, isHeadlines)
                setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
                finish()
            }
        }).apply { compactBar(); hideSinglePage = true }

        val root = Ui.vertical(this)
        root.addView(HeaderView(this).apply { setTitle("Widget shows") })
        root.addView(Ui.hairline(this))
        root.addView(list, Ui.fill())
        setContentView(root)
        Ui.insetForSystemBars(root)
        list.setItems(items)
    }
}
