package com.dorlarex.feeds.sync

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.dorlarex.feeds.Settings
import com.dorlarex.feeds.Widgets
import com.dorlarex.feeds.data.Db
import com.dorlarex.feeds.data.Editions
import com.dorlarex.feeds.data.Store

/** The alarm that triggers the daily edition. */
class EditionAlarm : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        val appCtx = ctx.applicationContext
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED -> {
                // After boot or an update, re-arm the alarm and the refresh job.
                schedule(appCtx)
                RefreshJob.schedule(appCtx)
            }
            else -> {
                // Re-arm for the next edition before doing the work.
                schedule(appCtx)
                // If this throws, the next alarm is already set.
                RefreshJob.edition(appCtx)
            }
        }
    }

    companion object {

        fun schedule(ctx: Context) {
            val am = ctx.getSystemService(AlarmManager::class.java) ?: return
            // The request code, target and action are the same on every call, so this matches the
            // pending alarm: it is replaced or cancelled, never doubled.
            val pi = PendingIntent.getBroadcast(ctx, 0,
                Intent(ctx, EditionAlarm::class.java).setAction("com.dorlarex.feeds.EDITION"),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            if (!Settings.editionOn(ctx)) { am.cancel(pi); return }
            val db = Db.get(ctx).writableDatabase
            val store = Store(db)
            // One-shot and by wall-clock time, allowed to fire while the device is idle; the next
            // one is set only by calling this again.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                Editions(store).next(System.currentTimeMillis(), Settings.editionTime(ctx)), pi)
        }

        /** Updates the widgets, then makes the edition if editions are on and one is due. */
        fun make(ctx: Context) {
            // A widget failure must not keep the edition from being made.
            try { Widgets.updateAll(ctx) } catch (e: Exception) { /* widget failures are ignored */ }
            if (!Settings.editionOn(ctx)) return
            try {
                val db = Db.get(ctx).writableDatabase
                val store = Store(db)
                Editions(store).makeIfDue(System.currentTimeMillis(), Settings.editionTime(ctx))
            } catch (e: Exception) {
                Log.w("Feeds/edition", "edition not made", e)
            }
        }
    }
}
