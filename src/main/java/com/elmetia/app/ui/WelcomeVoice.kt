/*
 * Plays the welcome voice when the app opens, unless the welcome-voice setting is off. It goes
 * through VoiceReminderWorker.play, so the narrator choice, the media/DND checks and the volume
 * of the voice reminders apply to it too.
 */
package com.elmetia.app.ui

import android.app.Activity
import com.elmetia.app.data.SettingsStore
import com.elmetia.app.remind.VoiceReminderWorker

object WelcomeVoice {
    fun maybePlay(activity: Activity) {
        if (!SettingsStore(activity).welcomeVoice) return
        VoiceReminderWorker.play(activity.applicationContext, "adhkar_bismillah_1")
    }
}
