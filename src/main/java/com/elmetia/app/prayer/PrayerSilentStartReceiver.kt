/*
 * Start alarm of silent-after-prayer, set by PrayerSilent.onAdhan: opens the silent window for
 * the prayer carried in the intent.
 */
package com.elmetia.app.prayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class PrayerSilentStartReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        PrayerSilent.begin(context, intent.getStringExtra("prayer") ?: "")
    }
}
