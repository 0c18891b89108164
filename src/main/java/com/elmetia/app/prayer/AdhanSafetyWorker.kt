/*
 * Re-runs AdhanScheduler.scheduleAll every six hours, so the adhan alarms (set for today and
 * tomorrow only) stay armed when the app is not opened and no alarm fires.
 */
package com.elmetia.app.prayer

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class AdhanSafetyWorker(ctx: Context, p: WorkerParameters) : CoroutineWorker(ctx, p) {
    override suspend fun doWork(): Result {
        try { AdhanScheduler.scheduleAll(applicationContext) } catch (_: Throwable) {}
        return Result.success()
    }
    companion object {
        const val WORK_NAME = "elmetia_adhan_safety"
        /** Ensure the 6h safety run is scheduled, keeping an already scheduled one. */
        fun ensure(context: Context) {
            try {
                val req = PeriodicWorkRequest.Builder(AdhanSafetyWorker::class.java, 6L, TimeUnit.HOURS).build()
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, req,
                )
            } catch (_: Throwable) {}
        }
    }
}
