/*
 * Shows periodic text reminders through WorkManager. Each run drops out early if reminders are off
 * or the hour is quiet. Otherwise it narrows the enabled categories, optionally by time of day and
 * weekday, and asks ItemPicker for an item while avoiding recent ones. It saves the picked id in
 * the history and then posts the notification. The companion schedules the unique work: schedule
 * replaces any existing request, ensure keeps one, and cancel removes it.
 */
package com.elmetia.app.remind

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.elmetia.app.data.ContentRepository
import com.elmetia.app.data.ItemPicker
import com.elmetia.app.data.SettingsStore
import java.util.Calendar
import java.util.concurrent.TimeUnit

/** عامل خلفي دوري: يختار ذكرًا حسب الفئات/التوقيت/لا تكرار ويعرضه إشعارًا. */
class ReminderWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val s = SettingsStore(applicationContext)
        if (!s.remindersEnabled) return Result.success()
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // A quiet hour ends the run as success, so the period continues and nothing is retried.
        if (ItemPicker.isQuietHour(hour, s.quietStartHour, s.quietEndHour)) return Result.success()

        val repo = ContentRepository(applicationContext)
        // Starts from every category id the repository holds, filtered by the user's settings.
        var enabled = s.enabledCategories(repo.categories.map { it.id })
        if (s.autoTimeMatched) {
            val wd = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
            enabled = ItemPicker.timeMatched(enabled, hour, wd)
        }
        // A null pick, such as when nothing is eligible, still returns success, and the history
        // stays unchanged.
        val item = ItemPicker.pick(
            repo.items, enabled, s.reminderRandom,
            s.lastItemIds, selectedIds = s.selectedItemIds
        ) ?: return Result.success()
        // The id is recorded before posting, so the next runs avoid repeating it.
        s.lastItemIds = ItemPicker.remember(s.lastItemIds, item.id)
        NotificationHelper.postReminder(applicationContext, item)
        return Result.success()
    }

    companion object {
        const val WORK_NAME = "elmetia_reminder"

        /** التأخير الأولي لأول تشغيل بالدقائق. */
        fun firstDelayMinutes(interval: Long): Long = minOf(interval.coerceAtLeast(15L), 15L)

        /** يجدوِل تكرار العامل بفاصل الإعداد، على الأقل 15 دقيقة. */
        fun schedule(context: Context) {
            val s = SettingsStore(context)
            val wm = WorkManager.getInstance(context)
            // Cancelling before the enabled check means turning reminders off removes the work.
            wm.cancelUniqueWork(WORK_NAME)
            if (!s.remindersEnabled) return

            // Intervals below 15 minutes are raised to 15, the minimum WorkManager accepts for
            // periodic work.
            val interval = s.reminderIntervalMinutes.toLong().coerceAtLeast(15L)
            // Because interval is already at least 15, firstDelayMinutes always returns 15 here.
            // For example, 60 becomes min(60, 15) = 15.
            val req = PeriodicWorkRequestBuilder<ReminderWorker>(interval, TimeUnit.MINUTES)
                .setInitialDelay(firstDelayMinutes(interval), TimeUnit.MINUTES)
                .build()
            wm.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.REPLACE, req)
        }

        /** يجدوِل بـ KEEP فلا يستبدل عاملًا مجدوَلًا من قبل. */
        fun ensure(context: Context) {
            try {
                val s = SettingsStore(context)
                if (!s.remindersEnabled) return
                val interval = s.reminderIntervalMinutes.toLong().coerceAtLeast(15L)
                val req = PeriodicWorkRequestBuilder<ReminderWorker>(interval, TimeUnit.MINUTES)
                    .setInitialDelay(firstDelayMinutes(interval), TimeUnit.MINUTES)
                    .build()
                // KEEP leaves an already enqueued request and its interval unchanged. To apply a
                // new interval, use schedule.
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, req)
            } catch (_: Throwable) {}
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
    }
}
