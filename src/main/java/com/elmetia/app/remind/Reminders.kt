/*
 * Runs a one-time migration of settings, then makes sure every reminder feature is scheduled. Each
 * step is guarded by its own try/catch, so a failure in one does not stop the others.
 */
package com.elmetia.app.remind

import android.content.Context
import com.elmetia.app.data.SettingsStore

/**
 * جدولة التذكيرات من مصدر واحد.
 * استدعاء ensureAll آمن ولا يرمي — كل ميزة داخل try/catch.
 */
object Reminders {
    /**
     * ترحيل لمرّة واحدة: إن كان التذكير المرئي أو الصوتي مفعّلًا يُفعَّل التذكير الصوتي
     * (بإضافة نوع الحمد، أو بنقل الفاصل واختيار كل الأنواع)، ثم يُوقَف التذكير المرئي وعامله.
     */
    fun migrate(context: Context) {
        val s = SettingsStore(context)
        // The flag is set only at the end. If a step throws first, the migration runs again on the
        // next call.
        if (s.reminderMigrated101) return
        if (s.remindersEnabled || s.voiceEnabled) {
            if (s.voiceEnabled) {
                s.voiceKinds = s.voiceKinds + "hamd"
            } else {
                // The old interval is clamped into 15–360 minutes, so 5 becomes 15 and 480 becomes
                // 360.
                s.voiceIntervalMinutes = s.reminderIntervalMinutes.coerceIn(15, 360)
                s.voiceKinds = SettingsStore.ALL_VOICE_KINDS
            }
            s.voiceEnabled = true
        }
        if (s.remindersEnabled) {
            s.remindersEnabled = false
            try {
                ReminderWorker.cancel(context)  // إلغاء العامل القديم
            } catch (_: Throwable) {}
        }
        s.reminderMigrated101 = true
    }

    fun ensureAll(context: Context) {
        // After migrating, remindersEnabled is false, so the ReminderWorker.ensure call that
        // follows schedules nothing.
        try { migrate(context) } catch (_: Throwable) {}     // الترحيل قبل جدولة أيّ منبّه
        try { ReminderWorker.ensure(context) } catch (_: Throwable) {}
        try { VoiceReminderWorker.ensure(context) } catch (_: Throwable) {}
        try { QiyamScheduler.ensure(context) } catch (_: Throwable) {}
        try { FridayReminder.ensure(context) } catch (_: Throwable) {}
        try { FajrReminder.schedule(context) } catch (_: Throwable) {}
    }
}
