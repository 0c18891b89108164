/*
 * Handles each voice tick. It picks a clip from the built-in and remote pools for the current
 * window, then either posts a quiet-hours notice or plays the clip. It then schedules the next
 * tick, so each alarm sets up the one after it.
 */
package com.elmetia.app.remind

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.elmetia.app.data.ItemPicker
import com.elmetia.app.data.SettingsStore
import java.util.Calendar

/**
 * يعمل عند كلّ منبّه صوتي: يختار مقطعًا ويشغّله، أو ينشر إشعار الهدوء إن كان ضمن
 * ساعات الهدوء، ثم يجدول المنبّه الذي يليه.
 */
class VoiceAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // An exception inside ends handling, including the rescheduling at the end.
        try { onReceiveInner(context, intent) } catch (_: Exception) {}
    }
    private fun onReceiveInner(context: Context, intent: Intent) {
        if (intent.action != VoiceAlarmScheduler.ACTION) return
        val s = SettingsStore(context)
        // Returning here skips rescheduling, so the chain of ticks stops while voice reminders are
        // off.
        if (!s.voiceEnabled) return

        val clip = VoiceClips.pick(
            s.voiceKinds, s.voiceLongClips, s.lastVoiceKeys,
            pool = VoiceClips.all + VoiceClips.remoteClips(context),
            window = VoiceWindows.current(context)
        )
        if (clip != null) {
            val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
            // In quiet hours the clip is not added to lastVoiceKeys, so it can be picked again
            // later.
            if (ItemPicker.isQuietHour(hour, s.quietStartHour, s.quietEndHour)) {
                VoiceReminderWorker.postQuietNotice(
                    context, clip, VoiceReminderWorker.PlayResult.QUIET_HOURS
                )
            } else {
                s.lastVoiceKeys = ItemPicker.remember(s.lastVoiceKeys, clip.key, 8)
                VoicePlayService.playOrFallback(context, clip)
            }
        }

        // This runs whenever voice is enabled, even when no clip was picked.
        VoiceAlarmScheduler.schedule(context)
    }
}
