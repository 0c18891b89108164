/*
 * Receives the next-prayer widget's radio button: stops the radio while it plays, else starts the
 * last station (the first one when none was played yet), then redraws the widget's button.
 */
package com.elmetia.app.radio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.elmetia.app.prayer.NextPrayerWidget

class WidgetRadioReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (RadioService.state != "stopped") {
            RadioService.stop(context)
        } else {
            if (RadioService.currentUrl == null) RadioService.stations().firstOrNull()?.let {
                RadioService.currentKey = it.first
                RadioService.currentUrl = it.third
            }
            RadioService.start(context)
        }
        runCatching { NextPrayerWidget.refresh(context) }
    }
}
