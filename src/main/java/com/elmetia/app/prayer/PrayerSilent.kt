/*
 * Silences the ringer for a per-prayer window after each adhan and writes the found ringer back
 * when the window ends. onAdhan estimates the adhan's playing time and schedules a start broadcast
 * carrying the prayer name. begin saves the live ringer, writes vibrate or silent, stores the
 * window and arms two end broadcasts plus the watchdog worker. restore, selfHeal and
 * onDurationChanged act on that stored window. The state lives in SettingsStore fields, where a
 * silentPrevRinger of -1 means no window is open.
 */
package com.elmetia.app.prayer

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import com.elmetia.app.data.SettingsStore
import com.elmetia.app.remote.RemoteAudios
import com.elmetia.app.util.SafeAlarm

/**
 * Prayer silent mode: after an adhan the ringer is silenced for a per-prayer number of minutes,
 * and end-time alarms restore it.
 *
 * Restore rules:
 *  - We record the ringer we found AND the mode we wrote (silentWeSet). If the live ringer ≠
 *    silentWeSet at restore time, the user intervened → drop the window, never touch their mode.
 */
object PrayerSilent {
    /**
     * Each alarm kind has its own request code so its PendingIntent stays distinct; the same code
     * rebuilds an equal PendingIntent, which is how cancelRestoreAlarms matches what
     * setRestoreAlarms armed.
     */
    const val START_REQUEST_CODE = 9183
    const val RESTORE_REQUEST_CODE = 9182
    const val BACKUP_REQUEST_CODE = 9184            // second, later end-alarm
    /**
     * The backup end alarm fires two minutes after the main one.
     */
    private const val BACKUP_DELAY_MS = 120_000L

    /** How long the chosen adhan voice plays. Best-effort (missing or bad data source ⇒ 3 minutes). */
    private fun adhanLengthMs(c: Context, prayer: String): Long {
        // Three minutes, returned for a missing voice, file or resource, an unreadable duration or
        // any thrown error.
        val default = 180_000L
        var r: MediaMetadataRetriever? = null
        return try {
            val voice = AdhanVoices.chosen(c, prayer) ?: return default
            r = MediaMetadataRetriever()
            // Voices come from a downloaded file, a user-added file or a bundled raw resource
            // looked up by name; getIdentifier returns 0 when no such resource exists.
            if (voice.remote) {
                val ra = RemoteAudios.byId(c, voice.id) ?: return default
                if (!ra.file.isFile) return default
                r.setDataSource(ra.file.absolutePath)
            } else if (voice.user) {
                val ua = UserAudios.byId(c, voice.id) ?: return default
                if (!ua.file.isFile) return default
                r.setDataSource(ua.file.absolutePath)
            } else {
                val res = c.resources.getIdentifier(voice.raw, "raw", c.packageName)
                if (res == 0) return default
                val afd = c.resources.openRawResourceFd(res)
                // A raw resource sits inside the package file, so its offset and declared length
                // are passed, and the descriptor is closed right after.
                try { r.setDataSource(afd.fileDescriptor, afd.startOffset, afd.declaredLength) }
                finally { afd.close() }
            }
            val dur = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: return default
            // Only durations from 30 seconds to 15 minutes are used: 245,000 ms is kept, 1,200,000
            // ms falls back to 180,000.
            if (dur in 30_000L..900_000L) dur else default
        } catch (_: Throwable) {
            default
        } finally {
            // Also runs on the early returns inside try, so a retriever created before a bail-out
            // is still released.
            try { r?.release() } catch (_: Throwable) {}
        }
    }

    /** Per-prayer duration from the map (the Friday prayer uses Dhuhr's key) — shared by
     *  begin AND the duration reschedule so they can never disagree. */
    fun silenceMinutes(c: Context, prayer: String): Int =
        SettingsStore(c).silentMinutes(if (prayer == "الجمعة") "الظهر" else prayer)

    fun active(c: Context): Boolean = try { SettingsStore(c).silentPrevRinger != -1 } catch (_: Throwable) { false }

    fun until(c: Context): Long = try { SettingsStore(c).silentUntil } catch (_: Throwable) { 0L }

    /**
     * Called when an adhan starts. Schedules the silent window to begin one minute after the
     * adhan ends; `begin` then reads the per-prayer duration itself.
     */
    fun onAdhan(c: Context, prayer: String) {
        try {
            val s = SettingsStore(c)
            // Returns before scheduling anything when the feature is off or Do Not Disturb policy
            // access is missing.
            if (!s.prayerSilentEnabled || !DndMode.hasPolicyAccess(c)) return
            val bufferMs = 60_000L
            // A 245,000 ms adhan plus the one-minute buffer starts the window 5 minutes 5 seconds
            // from now.
            val startAt = System.currentTimeMillis() + adhanLengthMs(c, prayer) + bufferMs
            val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val start = PendingIntent.getBroadcast(
                c, START_REQUEST_CODE,
                Intent(c, PrayerSilentStartReceiver::class.java).putExtra("prayer", prayer),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            SafeAlarm.set(c, am, startAt, start, false)
        } catch (_: Throwable) {}
    }

    /** The actual switch. `prayer` selects the minutes from the per-prayer map AND is recorded
     *  for later duration changes. */
    fun begin(c: Context, prayer: String) {
        try {
            val s = SettingsStore(c)
            // Checked again because the setting or the grant may have changed while the start
            // alarm was pending.
            if (!s.prayerSilentEnabled || !DndMode.hasPolicyAccess(c)) return   // no grant ⇒ no-op
            val minutes = silenceMinutes(c, prayer)
            val am = c.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // One save slot per window: a repeated begin must NOT overwrite the true pre-silence ringer.
            if (!active(c)) s.silentPrevRinger = am.ringerMode
            // Mode 1 writes VIBRATE, anything else SILENT. Record EXACTLY what we wrote (silentWeSet).
            val writeMode = if (s.prayerSilentMode == 1) AudioManager.RINGER_MODE_VIBRATE
                            else AudioManager.RINGER_MODE_SILENT
            am.ringerMode = writeMode
            // restore compares the live ringer with this value to tell whether the user changed it
            // meanwhile.
            s.silentWeSet = writeMode
            val now = System.currentTimeMillis()
            // Start time and prayer are kept so onDurationChanged can recompute the end.
            s.silentStart = now
            s.silentPrayer = prayer
            // Long math avoids Int overflow; 20 minutes gives now + 1,200,000 ms.
            val until = now + minutes * 60_000L
            s.silentUntil = until
            setRestoreAlarms(c, until)
            // The periodic worker restores through selfHeal if the end alarms never arrive.
            SilentWatchdogWorker.ensure(c)
        } catch (_: Throwable) {}
    }

    private fun restorePi(c: Context, code: Int) = PendingIntent.getBroadcast(
        c, code, Intent(c, PrayerSilentRestoreReceiver::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /** TWO end-alarms: the second finds silentPrevRinger=-1 after a successful restore and
     *  returns done, so a double-fire is harmless. */
    private fun setRestoreAlarms(c: Context, until: Long) {
        try {
            val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            SafeAlarm.set(c, am, until, restorePi(c, RESTORE_REQUEST_CODE), false)
            SafeAlarm.set(c, am, until + BACKUP_DELAY_MS, restorePi(c, BACKUP_REQUEST_CODE), false)
        } catch (_: Throwable) {}
    }

    private fun cancelRestoreAlarms(c: Context) {
        try {
            val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            am.cancel(restorePi(c, RESTORE_REQUEST_CODE))
            am.cancel(restorePi(c, BACKUP_REQUEST_CODE))
        } catch (_: Throwable) {}
    }

    /**
     * Resets the four window fields together, so active turns false and later restores return
     * early.
     */
    private fun clearWindow(s: SettingsStore) {
        s.silentUntil = 0L; s.silentStart = 0L; s.silentWeSet = -1; s.silentPrevRinger = -1
    }

    /** Records the outcome of the last restore and when it happened. */
    private fun note(c: Context, what: String) {
        try {
            val s = SettingsStore(c)
            s.silentRestoreNote = what
            s.silentRestoreAt = System.currentTimeMillis()
        } catch (_: Throwable) {}
    }

    /** Restore the ringer we found, if WE changed it and the user didn't take over. Safe to call
     *  any time. Returns true if the ringer is now correct (or we were never involved). */
    fun restore(c: Context): Boolean {
        return try {
            val s = SettingsStore(c)
            val prev = s.silentPrevRinger
            // With no open window, leftovers are cleared and success reported, which turns the
            // backup alarm into a no-op after the main one restored.
            if (prev == -1) { s.silentUntil = 0L; s.silentWeSet = -1; return true }
            val am = c.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Live ringer ≠ what we wrote ⇒ the user changed it ⇒ their intent wins.
            val we = s.silentWeSet
            // A silentWeSet of -1 skips this check. Example: begin wrote vibrate, the user
            // switched to normal, so the window is dropped and normal stays.
            if (we != -1 && am.ringerMode != we) {
                clearWindow(s); cancelRestoreAlarms(c)
                note(c, "user_took_over"); return true
            }
            // Without access the window is kept, so the watchdog's next selfHeal, finding the end
            // passed, calls restore again.
            if (!DndMode.hasPolicyAccess(c)) { note(c, "no_dnd_access"); return false }
            am.ringerMode = prev
            // Reads the mode back to learn whether the system accepted the write.
            val mode = am.ringerMode
            val ok = mode == prev
            // Clear the window whether or not the write took; the note tells what happened.
            clearWindow(s); cancelRestoreAlarms(c)
            // The note is ok, or wrote_ followed by the mode the system reports.
            note(c, if (ok) "ok" else "wrote_$mode")
            ok
        } catch (t: Throwable) {
            note(c, "error:${t.javaClass.simpleName ?: "?"}")
            false
        }
    }

    /** Worker/trigger helper: re-arm the end-alarms while the window is live, else restore. */
    fun selfHeal(c: Context) {
        try {
            val s = SettingsStore(c)
            if (s.silentPrevRinger == -1) return
            val until = s.silentUntil
            // Before the end, both end alarms are armed again at the stored end; past it, or with
            // no end stored, the ringer is restored.
            if (until > 0L && System.currentTimeMillis() < until) setRestoreAlarms(c, until)
            else restore(c)
        } catch (_: Throwable) {}
    }

    /** Same as selfHeal. */
    fun restoreIfOverdue(c: Context) = selfHeal(c)

    /**
     * The duration setting can change while this prayer's window is live. The start never
     * moves; we recompute the end from the new duration and re-aim BOTH alarms at it, so a
     * shortened window already past its end restores now.
     */
    fun onDurationChanged(c: Context) {
        try {
            val s = SettingsStore(c)
            // Only a window with a recorded start is adjusted; the prayer saved by begin selects
            // the new minutes.
            if (s.silentPrevRinger != -1 && s.silentStart > 0L) {
                val minutes = silenceMinutes(c, s.silentPrayer)
                // Example: start 13:00, duration cut from 20 to 10 minutes at 13:15 gives end
                // 13:10, already past, so restore runs now; raised to 30, both alarms move to
                // 13:30.
                val end = s.silentStart + minutes * 60_000L
                s.silentUntil = end
                if (end <= System.currentTimeMillis()) restore(c) else setRestoreAlarms(c, end)
            }
        } catch (_: Throwable) {}
    }

    /** Re-arm the end-alarms while the window is live, else restore. */
    fun rearm(c: Context) = selfHeal(c)
}
