/*
 * Sets a test voice alarm and returns a user-facing message describing the outcome.
 */
package com.elmetia.app.remind

import android.content.Context
import com.elmetia.app.data.SettingsStore
import com.elmetia.app.ui.NotifyHealth

object SelfTest {
    /**
     * يضبط منبّهًا صوتيًّا تجريبيًّا بعد [seconds] ثانية، ويعيد رسالة بنتيجة الجدولة
     * أو بسبب المنع.
     */
    fun schedule(ctx: Context, seconds: Int = 60): String {
        // A blocking reason from NotifyHealth is returned as is, and nothing is scheduled.
        val blocked = NotifyHealth.blockedReason(ctx)
        if (blocked != null) return blocked
        if (!SettingsStore(ctx).voiceEnabled) {
            return "التذكير الصوتي مغلق. شغّله أولًا من المفتاح أعلاه، ثم أعد المحاولة."
        }
        // The Long multiplier avoids Int arithmetic, so 60 seconds gives 60000 ms.
        val trigger = System.currentTimeMillis() + seconds * 1000L
        // The messages treat 1 as an exact alarm, 0 as refused, and any other value as an inexact
        // alarm.
        return when (VoiceAlarmScheduler.scheduleAt(ctx, trigger)) {
            1 ->
                "اتسجّل منبّه ساعة حقيقي بعد دقيقة، بنفس طريق الأذان والتذكير بالظبط. اقفل الشاشة واستنى."
            0 ->
                "الهاتف رفض يسجّل المنبّه."
            else ->
                "تم ضبط منبّه بعد دقيقة، لكن النظام لا يسمح بمنبّه ساعة، فقد يتأخر. أغلق الشاشة وانتظر."
        }
    }
}
