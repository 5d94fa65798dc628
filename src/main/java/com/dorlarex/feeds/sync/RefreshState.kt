/*
 * Tracks whether a feed refresh is running and how far it has got, and starts refreshes off the
 * main thread. now() starts a thread that calls runOnce, which builds a Refresher over the
 * writable database and passes it a progress callback that goes through set(). set() updates the
 * volatile fields, then posts listener calls to the main looper. Account sync reports through the
 * same path, and the finally block clears the state only once progress was reported.
 */
package com.dorlarex.feeds.sync

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.dorlarex.feeds.Settings
import com.dorlarex.feeds.data.Db
import com.dorlarex.feeds.data.Pictures
import com.dorlarex.feeds.data.Store
import java.util.UUID

object RefreshState {
    @Volatile var running = false
        private set
    @Volatile var progress: Progress? = null
        private set

    /** Called on the main thread whenever state changes. */
    private val listeners = mutableSetOf<() -> Unit>()
    private val main = Handler(Looper.getMainLooper())

    fun listen(l: () -> Unit) { listeners.add(l) }
    fun unlisten(l: () -> Unit) { listeners.remove(l) }

    /**
     * Both fields are written before the post, so listeners on the main thread read the new
     * values; the set is copied so a listener can unlisten itself while being called.
     */
    internal fun set(r: Boolean, p: Progress?) {
        running = r
        progress = p
        main.post { listeners.toList().forEach { it() } }
    }

    /**
     * Starts a refresh unless one is already in flight. Never blocks the
     * caller: the refresh runs on its own thread and reports state here.
     */
    fun now(ctx: Context, all: Boolean = true) {
        // running turns true only at the refresher's first progress report, not when the thread
        // starts.
        if (running) return
        val app = ctx.applicationContext
        Thread({ runOnce(app, "manual", all) }, "feeds-refresh").start()
    }

    /**
     * One refresh on the calling thread, followed by an account sync when
     * the refresh ran.
     */
    internal fun runOnce(ctx: Context, owner: String, all: Boolean): Refresher.Result? {
        val db = Db.get(ctx).writableDatabase
        val store = Store(db)
        Net.cookies = SignIns.cookieSource(ctx)
        var started = false
        return try {
            fun run(): Refresher.Result? {
                val refresher =
                    Refresher(
                        store,
                        Net,
                        pictures = Pictures(ctx, store, Net),
                        progress = {
                            started = true
                            set(true, it)
                        },
                    )
                return refresher.run(
                    "$owner-${UUID.randomUUID()}",
                    all = all,
                    aheadTexts = Settings.aheadTexts(ctx) && unmetered(ctx),
                    mutedWords = Settings.muted(ctx),
                )
            }

            run().also { if (it != null) Accounts.syncAll(ctx, store) { p -> set(true, p) } }
        } catch (e: Exception) {
            Log.w("Feeds/refresh", "refresh failed", e)
            null
        } finally {
            // started stays false when the run never reported progress, such as when takeRefresh
            // refused it, so the alarm and the shared state are left untouched.
            if (started) {
                EditionAlarm.make(ctx)
                set(false, null)
            }
        }
    }

    @Suppress("DEPRECATION")
    fun unmetered(ctx: Context): Boolean {
        // A missing service, active network or capability set all count as metered, so article
        // texts are fetched ahead only on a known unmetered network.
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return false
        val net = cm.activeNetwork ?: return false
        return cm.getNetworkCapabilities(net)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == true
    }
}
