/*
 * Runs feed refreshes in the background through JobScheduler. It can run either as a periodic job,
 * whose interval and network rule come from Settings, or as a one-shot catch-up job. Both job ids
 * start this same service. The service hands the work to RefreshState on a worker thread and tells
 * the scheduler when it finishes.
 */
package com.dorlarex.feeds.sync

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import com.dorlarex.feeds.Settings
import com.dorlarex.feeds.data.Store

// Background refresh via JobScheduler.
class RefreshJob : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        val ctx = this
        // The job callback runs on the main thread, so the refresh moves to its own thread; the
        // job id picks the label passed to runOnce.
        Thread({
            RefreshState.runOnce(
                ctx, if (params.jobId == EDITION_ID) "edition" else "job", false
            )
            jobFinished(params, false)
        }, "feeds-job").start()
        return true // running async; jobFinished called when done
    }

    /**
     * Returning true asks the scheduler to retry the job if it is stopped early.
     */
    override fun onStopJob(params: JobParameters): Boolean = true

    companion object {
        private const val ID = 4101
        private const val EDITION_ID = 4102

        /** Schedules (or reschedules) the refresh job per current settings. */
        fun schedule(ctx: Context) {
            val js = ctx.getSystemService(JobScheduler::class.java) ?: return
            val minutes = Settings.interval(ctx)
            if (minutes <= 0) {
                js.cancel(ID)
                return
            }
            val net = if (Settings.wifiOnly(ctx)) JobInfo.NETWORK_TYPE_UNMETERED
                      else JobInfo.NETWORK_TYPE_ANY
            val existing = js.getPendingJob(ID)
            // intervalMillis is compared against minutes * Store.MINUTE, so the product is in
            // milliseconds; e.g. an unchanged 60-minute interval with the same network type
            // returns here without rescheduling.
            if (existing != null &&
                existing.intervalMillis == minutes * Store.MINUTE &&
                existing.networkType == net
            ) return // settings unchanged; don't churn the schedule
            js.schedule(
                JobInfo.Builder(ID, ComponentName(ctx, RefreshJob::class.java))
                    .setPeriodic(minutes * Store.MINUTE, minOf(minutes * Store.MINUTE / 3, 30 * Store.MINUTE))
                    .setRequiredNetworkType(net)
                    .setRequiresBatteryNotLow(true)
                    .setPersisted(true)
                    .build()
            )
        }

        /** One-shot catch-up refresh, due within ten minutes. */
        fun edition(ctx: Context) {
            // Scheduling under the fixed EDITION_ID replaces any pending catch-up job instead of
            // stacking another.
            ctx.getSystemService(JobScheduler::class.java)?.schedule(
                JobInfo.Builder(EDITION_ID, ComponentName(ctx, RefreshJob::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setOverrideDeadline(10 * Store.MINUTE)
                    .build()
            )
        }
    }
}
