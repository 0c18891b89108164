/*
 * Receives the alarms that AdhanScheduler sets and posts the matching notification: the adhan
 * (which also starts the play service and arms silent-after-prayer), the notice ten minutes
 * before, or the iqama. A test alarm skips the day's de-dup and the silent mode. Each alarm then
 * re-runs scheduleAll, so the two-day horizon keeps rolling.
 */
package com.elmetia.app.prayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AdhanReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val prayer = intent.getStringExtra(AdhanScheduler.EXTRA_PRAYER) ?: return
        val test = intent.getBooleanExtra(AdhanScheduler.EXTRA_TEST, false)
        when (intent.getStringExtra(AdhanScheduler.EXTRA_KIND)) {
            AdhanScheduler.KIND_PREPARE -> AdhanScheduler.postPrepareNotification(context, prayer)
            AdhanScheduler.KIND_IQAMA -> AdhanScheduler.postIqamaNotification(context, prayer)
            else -> {
                AdhanScheduler.postAdhanNotification(context, prayer, test)
                if (!test) PrayerSilent.onAdhan(context, prayer)
            }
        }
        if (!test) runCatching { AdhanScheduler.scheduleAll(context) }
    }
}
