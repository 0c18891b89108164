/*
 * Runs every 15 minutes under WorkManager and sends UsersApi.ping when UsersApi reports the user
 * as registered. schedule enqueues the periodic request under the unique name WORK_NAME, so
 * repeated calls leave a single job.
 */
package com.elmetia.app.remote

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Periodic, best-effort presence heartbeat so registered users are counted even
 * when they don't open the app. Pings only when the user is registered.
 */
class PresenceWorker(ctx: Context, p: WorkerParameters) : CoroutineWorker(ctx, p) {

    override suspend fun doWork(): Result {
        runCatching { if (UsersApi.isRegistered(applicationContext)) UsersApi.ping(applicationContext) }
        // runCatching swallows exceptions from both the check and the ping, and the run still
        // reports success, so WorkManager simply waits for the next period.
        return Result.success()   // best-effort; never retry-storm on a transient failure
    }

    companion object {
        const val WORK_NAME = "elmetia_presence"

        /** Idempotent — KEEP leaves an already-scheduled heartbeat in place. */
        fun schedule(ctx: Context) {
            runCatching {
                // Fifteen minutes is the shortest interval WorkManager allows for periodic work.
                val req = PeriodicWorkRequest.Builder(PresenceWorker::class.java, 15, TimeUnit.MINUTES).build()
                WorkManager.getInstance(ctx.applicationContext).enqueueUniquePeriodicWork(
                    WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, req,
                )
            }
        }
    }
}
