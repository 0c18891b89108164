/*
 * Runs PrayerSilent.selfHeal every 15 minutes as a fallback to the end alarms; begin calls ensure
 * each time a window opens.
 */
package com.elmetia.app.prayer

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/** Periodic (15m) watchdog running PrayerSilent.selfHeal: re-arms the end-alarms if the window
 *  is still live, and restores once the end time has passed. */
class SilentWatchdogWorker(ctx: Context, p: WorkerParameters) : CoroutineWorker(ctx, p) {
    override suspend fun doWork(): Result {
        // Errors are swallowed so one bad run does not fail the work.
        try { PrayerSilent.selfHeal(applicationContext) } catch (_: Throwable) {}
        return Result.success()
    }
    companion object {
        const val WORK_NAME = "elmetia_silent_watchdog"
        /** Ensure the 15m watchdog is scheduled, keeping an already scheduled one. */
        fun ensure(context: Context) {
            try {
                // Fifteen minutes is WorkManager's shortest periodic interval.
                val req = PeriodicWorkRequest.Builder(SilentWatchdogWorker::class.java, 15L, TimeUnit.MINUTES).build()
                // KEEP leaves an already queued watchdog untouched, so repeated calls from begin
                // do not reset its timing.
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, req,
                )
            } catch (_: Throwable) {}
        }
    }
}
