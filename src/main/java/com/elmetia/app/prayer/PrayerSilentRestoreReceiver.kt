/*
 * End alarms of silent-after-prayer (main and backup): give the ringer back.
 */
package com.elmetia.app.prayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class PrayerSilentRestoreReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        PrayerSilent.restore(context)
    }
}
