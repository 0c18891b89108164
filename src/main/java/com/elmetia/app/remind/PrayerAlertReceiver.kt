/*
 * Posts the prayer-tracking alert its alarm carries, then arms the next one.
 */
package com.elmetia.app.remind

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class PrayerAlertReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        try {
            if (intent?.action != PrayerAlerts.ACTION) return
            intent.getStringExtra(PrayerAlerts.EXTRA_KEY)?.let { PrayerAlerts.post(context, it) }
            PrayerAlerts.schedule(context)
        } catch (_: Throwable) {}
    }
}
