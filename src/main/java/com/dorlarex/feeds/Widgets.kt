/*
 * Renders the two home-screen widget kinds from the local store. A key saved for each widget id
 * picks the list: parse turns the key into a Scope for the query, and name gives the heading.
 * setScope must run when a widget is configured; draw reads that key back for one widget.
 * updateAll redraws every placed widget of both providers, with headlines only for
 * HeadlinesWidget. Each draw builds a fresh RemoteViews and replaces the widget's whole view.
 */
package com.dorlarex.feeds

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import com.dorlarex.feeds.data.Db
import com.dorlarex.feeds.data.Scope
import com.dorlarex.feeds.data.Store

/**
 * The home-screen widgets. Each widget shows one list, named by a key: "all", "today",
 * "starred", "saved", "folder:<id>" or "feed:<id>".
 */
object Widgets {

    /**
     * The row views filled in order by draw; the array's length, five, caps how many titles are
     * fetched and shown.
     */
    private val HEADLINES = intArrayOf(R.id.headline_0, R.id.headline_1, R.id.headline_2,
        R.id.headline_3, R.id.headline_4)

    /**
     * A private preferences file that holds one "scope_<widgetId>" entry per widget.
     */
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("widgets", Context.MODE_PRIVATE)

    /** The list's name; a folder or feed that is gone is named by its kind. */
    fun name(store: Store, key: String): String {
        // For keys without a colon, substringAfter returns the whole key, so "today" gives a null
        // id; the exact matches below are checked first anyway.
        val id = key.substringAfter(':').toLongOrNull()
        return when {
            key == "today" -> "Today"
            key == "starred" -> "Starred"
            key == "saved" -> "Saved"
            // A non-numeric id is null and matches no folder, so "folder:x" is named "Folder",
            // while parse shows everything for it.
            key.startsWith("folder:") -> store.folders().firstOrNull { it.id == id }?.name ?: "Folder"
            // For example, "feed:12" with no feed 12 in the store reads "Feed".
            key.startsWith("feed:") -> id?.let { store.feed(it) }?.title ?: "Feed"
            else -> "All"
        }
    }

    /** An unknown key shows everything. */
    fun parse(key: String): Scope {
        val id = key.substringAfter(':').toLongOrNull()
        return when {
            key == "today" -> Scope.Today
            key == "starred" -> Scope.Starred
            key == "saved" -> Scope.Saved
            // The id must parse; "folder:" or "folder:abc" falls through to Scope.All.
            key.startsWith("folder:") && id != null -> Scope.InFolder(id)
            key.startsWith("feed:") && id != null -> Scope.InFeed(id)
            else -> Scope.All
        }
    }

    fun setScope(ctx: Context, widgetId: Int, key: String) {
        // apply writes in the background; the next draw for this widget will read the key from the
        // in-memory preferences.
        prefs(ctx).edit().putString("scope_$widgetId", key).apply()
    }

    /** Draws one widget from the store: its list's name and unread count, and for headlines the
     *  first five titles. A tap opens that list in the app. */
    fun draw(ctx: Context, mgr: AppWidgetManager, widgetId: Int, headlines: Boolean) {
        // An update can come before the widget is configured; it then shows everything.
        val key = prefs(ctx).getString("scope_$widgetId", null) ?: "all"
        // Each draw makes its own Store over Db.get's writable database.
        val store = Store(Db.get(ctx).writableDatabase)
        val now = System.currentTimeMillis()
        // The shown counts are this list's size, so whatever ids returns for the scope is what the
        // widget calls unread.
        val ids = store.ids(parse(key), true, false, now)
        val views = RemoteViews(ctx.packageName,
            if (headlines) R.layout.widget_headlines else R.layout.widget_unread)
        views.setTextViewText(R.id.widget_title, name(store, key))
        if (headlines) {
            views.setTextViewText(R.id.widget_count, "${ids.size} unread")
            // Only the first five ids are turned into rows; the rest are counted but not fetched.
            val rows = store.rows(ids.take(HEADLINES.size))
            HEADLINES.forEachIndexed { i, line ->
                val r = rows.getOrNull(i)
                // With three rows, headline_3 and headline_4 are hidden and their text is set
                // empty.
                views.setViewVisibility(line, if (r == null) View.GONE else View.VISIBLE)
                views.setTextViewText(line, r?.title.orEmpty())
            }
        } else {
            views.setTextViewText(R.id.widget_count, ids.size.toString())
            views.setTextViewText(R.id.widget_today, "${store.startOfDayCount(ids, now)} today")
        }
        // The widget id is the request code: extras alone do not tell pending intents apart.
        views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(ctx, widgetId,
            Intent(ctx, MainActivity::class.java).putExtra(MainActivity.EXTRA_LIST, key),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        // Replaces any earlier views for this widget id, including its click intent.
        mgr.updateAppWidget(widgetId, views)
    }

    fun updateAll(ctx: Context) {
        val mgr = AppWidgetManager.getInstance(ctx)
        // Widgets of each provider are found separately, so a widget id is drawn in the layout of
        // its own kind.
        for (id in mgr.getAppWidgetIds(ComponentName(ctx, UnreadWidget::class.java))) draw(ctx, mgr, id, false)
        for (id in mgr.getAppWidgetIds(ComponentName(ctx, HeadlinesWidget::class.java))) draw(ctx, mgr, id, true)
    }
}
