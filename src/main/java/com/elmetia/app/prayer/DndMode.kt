/*
 * Decides whether prayer audio may sound through Do Not Disturb, and applies that choice to
 * notification channels and audio attributes. Every helper reads the playOverSilent setting
 * through allow, so suffix, usage, mayPlay and configure always agree for the same setting. The
 * two migrate methods delete notification channels whose ids start with a BASES prefix. Each runs
 * only once, guarded by its own flag in the "dnd_mode" preferences.
 */
package com.elmetia.app.prayer

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.os.Build
import com.elmetia.app.data.SettingsStore

object DndMode {

    /**
     * Channel-id prefixes matched with startsWith, so "iqama" also covers any longer id that
     * begins with it.
     */
    private val BASES = listOf("adhan_", "prepare_", "iqama", "voice_reminders_v2")

    /**
     * Any failure while reading the setting counts as not allowed, so the quiet path is chosen.
     */
    fun allow(c: Context): Boolean = try { SettingsStore(c).playOverSilent } catch (_: Throwable) { false }

    /**
     * Gives "_a" when playing over silent is allowed and "_q" otherwise; migrate deletes prefixed
     * channels whose id ends in neither.
     */
    fun suffix(c: Context): String = if (allow(c)) "_a" else "_q"

    /** USAGE_ALARM when allowed, otherwise USAGE_NOTIFICATION. */
    fun usage(c: Context): Int = if (allow(c)) AudioAttributes.USAGE_ALARM else AudioAttributes.USAGE_NOTIFICATION

    /**
     * The priority-only, alarms-only and total-silence filters all count as DND being on. Any
     * other filter, or an exception, counts as off.
     */
    fun dndActive(c: Context): Boolean = try {
        val f = (c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).currentInterruptionFilter
        f == NotificationManager.INTERRUPTION_FILTER_PRIORITY ||
            f == NotificationManager.INTERRUPTION_FILTER_ALARMS ||
            f == NotificationManager.INTERRUPTION_FILTER_NONE
    } catch (_: Throwable) { false }

    /** Whether the app may play audio right now: playing over silent is allowed, or DND is off. */
    fun mayPlay(c: Context): Boolean = allow(c) || !dndActive(c)

    /** Is the Notification‑Policy (DND) access permission granted? */
    fun hasPolicyAccess(c: Context): Boolean = try {
        (c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).isNotificationPolicyAccessGranted
    } catch (_: Throwable) { false }

    /** Sets the channel's bypassDnd from the user setting; any failure is ignored. */
    fun configure(c: Context, ch: NotificationChannel) {
        try { ch.setBypassDnd(allow(c)) } catch (_: Throwable) {}
    }

    /**
     * One-time deletion of channels from the [BASES] families whose id carries
     * neither the "_q" nor the "_a" suffix.
     */
    fun migrate(c: Context) {
        // Notification channels exist only from API 26, so below it there is nothing to delete and
        // no flag is written.
        if (Build.VERSION.SDK_INT < 26) return
        try {
            val p = c.getSharedPreferences("dnd_mode", Context.MODE_PRIVATE)
            if (p.getBoolean("migrated_v2", false)) return
            val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            for (ch in nm.notificationChannels) {
                if (BASES.any { ch.id.startsWith(it) } &&
                    !ch.id.endsWith("_q") && !ch.id.endsWith("_a")) nm.deleteNotificationChannel(ch.id)
            }
            // The flag is written only after the loop finishes. If anything throws earlier, it
            // stays unset and the deletion runs again on the next call.
            p.edit().putBoolean("migrated_v2", true).apply()
        } catch (_: Throwable) {}
    }

    /**
     * One-time deletion of every channel from the [BASES] families. Notification channels
     * keep the sound they were created with, so removing them lets them be recreated with
     * the current sounds. No-op below O.
     */
    fun migrateSounds(c: Context) {
        if (Build.VERSION.SDK_INT < 26) return
        try {
            val p = c.getSharedPreferences("dnd_mode", Context.MODE_PRIVATE)
            // This flag is separate from migrate's, so this deletion runs once even when migrate
            // has already run, and it removes suffixed channels too.
            if (p.getBoolean("migrated_sounds_v3", false)) return
            val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            for (ch in nm.notificationChannels) {
                if (BASES.any { ch.id.startsWith(it) }) nm.deleteNotificationChannel(ch.id)
            }
            p.edit().putBoolean("migrated_sounds_v3", true).apply()
        } catch (_: Throwable) {}
    }
}
