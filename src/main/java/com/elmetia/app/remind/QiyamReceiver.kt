/*
 * Fires at midnight for the night prayer: plays the Qiyam ayah (the bundled Qiyam clip while the
 * ayah is not downloaded) and arms the next night.
 */
package com.elmetia.app.remind

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.elmetia.app.data.SettingsStore

class QiyamReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        try {
            if (intent?.action != QiyamScheduler.ACTION) return
            if (SettingsStore(context).qiyamEnabled) {
                val clip = VoiceClips.find(context, QiyamScheduler.AYAH_KEY) ?: VoiceClips.find(context, "qiyam_1")
                if (clip != null) VoicePlayService.playOrFallback(context, clip, QiyamScheduler.REPEAT)
            }
            QiyamScheduler.schedule(context)
        } catch (_: Throwable) {}
    }
}
