/*
 * Handles the nightly alarm broadcast by playing the voice clip only while the nightly setting is
 * on, then calling schedule to re-arm or drop the next 22:00 alarm.
 */
package com.elmetia.app.remind

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.elmetia.app.data.SettingsStore

/** Plays the nightly voice, then arms the next night. */
class NightTatarReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        try {
            // Any other action returns before anything is played or scheduled.
            if (intent?.action != NightTatar.ACTION) return
            if (SettingsStore(context).tatarNightly) {
                VoiceReminderWorker.play(
                    context, "", false, NightTatar.REMOTE_ID, fallbackRes = NightTatar.FALLBACK_RES)
            }
            NightTatar.schedule(context) // always re-arm
        } catch (_: Throwable) {}
    }
}
