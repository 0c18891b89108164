/*
 * Schedules the adhan, the reminder ten minutes before it, and the iqama reminder as exact alarms
 * for today and tomorrow, then posts the matching notification when AdhanReceiver delivers one.
 * scheduleAll first cancels every request code it could have used, then rebuilds the alarms from
 * PrayerCalc times and SettingsStore choices. The post* methods share one flow: a per-day de-dup
 * check in SharedPreferences, then choosing and creating the channel that matches the sound
 * actually played (play service, chosen voice, system sound or vibration), then notify. Channel
 * ids embed the sound fingerprint, the DndMode suffix and the clip key, so a change to any of them
 * yields a fresh channel.
 */
package com.elmetia.app.prayer

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat

import com.elmetia.app.R
import com.elmetia.app.data.SettingsStore
import com.elmetia.app.remind.CallState
import com.elmetia.app.ui.AdhanAlertActivity
import com.elmetia.app.ui.MainActivity
import com.elmetia.app.util.SafeAlarm

import java.util.Calendar

object AdhanScheduler {

    /**
     * Values carried in EXTRA_KIND on each alarm intent, so the receiver can tell the three alarm
     * kinds apart for the same prayer.
     */
    const val KIND_ADHAN   = "adhan"
    const val KIND_PREPARE = "prepare"
    const val KIND_IQAMA   = "iqama"

    /**
     * Extra keys shared by every alarm intent built here and by the alert activity intents;
     * EXTRA_TEST is set only by scheduleTest.
     */
    const val EXTRA_PRAYER = "prayer_name"
    const val EXTRA_KIND   = "kind"
    const val EXTRA_TEST   = "is_test"

    // 10 minutes before prayer in ms
    private const val PREPARE_LEAD_MS = 10 * 60_000L

    /**
     * Base of the sounded iqama channel id; the DndMode suffix and the chosen clip key are
     * appended, so a new clip choice gets a new channel.
     */
    private const val IQAMA_CHANNEL = "iqama_v2"
    /**
     * Example: a DndMode suffix of "_x" and a clip key "k" give "iqama_v2_x_k".
     */
    private fun iqamaChannelId(context: Context) =
        IQAMA_CHANNEL + DndMode.suffix(context) + "_" + IqamaClips.chosen(context).key
    /**
     * Separate id for the silent variant, so the sounded and silent iqama channels never share
     * settings.
     */
    private fun iqamaSilentChannelId(context: Context) = iqamaChannelId(context) + "_svc"

    // Iqama lead in minutes, or null for Jumu'a
    fun iqamaLeadMinutes(prayer: String, settings: SettingsStore): Int? =
        if (prayer == "الجمعة") null else settings.iqamaMinutes(prayer)

    private const val VIBRATE_CHANNEL = "adhan_vibrate_v1"
    private const val VOICE_PLAYBACK_CHANNEL = "adhan_voice_play_v1"
    private const val SYSTEM_CHANNEL = "adhan_sys_v1"
    // Time of the last iqama post; a repeat within 5 seconds is dropped.
    private var lastIqamaPostAt = 0L

    /**
     * Maps each prayer name to the base name of its raw adhan resource; the value also forms part
     * of channel ids, and unknown names fall back to "other".
     */
    private val PRAYER_RAW = mapOf(
        "الفجر"  to "adhan_fajr",
        "الظهر"  to "adhan_dhuhr",
        "العصر"  to "adhan_asr",
        "المغرب" to "adhan_maghrib",
        "العشاء" to "adhan_isha",
        "الجمعة" to "adhan_jumua"
    )

    // Hash of the adhan and prepare raw resource ids; it is part of the channel ids,
    // so a changed sound set gets new channels.
    fun soundFingerprint(context: Context): String {
        // Seeded at 17 and folded with factor 31; Int overflow simply wraps, and the hex string
        // comes out unsigned.
        var h = 17
        PRAYER_RAW.values.forEach {
            // getIdentifier returns 0 for a missing resource, so an absent sound still feeds a
            // stable 0 into the hash.
            val id = context.resources.getIdentifier(it, "raw", context.packageName)
            val prepId = context.resources.getIdentifier(
                "prepare_" + it.removePrefix("adhan_"), "raw", context.packageName
            )
            // Worked example: h=17, id=1, prepId=2 gives (17*31+1)*31+2 = 16370, which toHexString
            // renders as "3ff2".
            h = (h * 31 + id) * 31 + prepId
        }
        return Integer.toHexString(h)
    }

    // Public channel id getters
    fun adhanChannelId(context: Context, prayer: String): String = channelFor(context, prayer)
    fun prepareChannelId(context: Context, prayer: String): String = prepareChannelFor(context, prayer)

    /**
     * Example shape: "adhan_v4_adhan_fajr_<fingerprint><dndSuffix>". The adhan and prepare
     * prefixes must match those tested in dropStaleSoundChannels.
     */
    private fun channelFor(context: Context, prayer: String): String =
        "adhan_v4_" + (PRAYER_RAW[prayer] ?: "other") + "_${soundFingerprint(context)}" + DndMode.suffix(context)
    private fun prepareChannelFor(context: Context, prayer: String): String =
        "prepare_v2_" + (PRAYER_RAW[prayer] ?: "other") + "_${soundFingerprint(context)}" + DndMode.suffix(context)

    // Deletes adhan/prepare channels built for an older sound fingerprint
    private fun dropStaleSoundChannels(context: Context) {
        // Channels exist only from Android O on; below that there is nothing to delete.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        runCatching {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The fingerprint is wrapped in underscores so a channel is kept only when the current
            // fingerprint appears as a whole segment of its id.
            val suffix = "_${soundFingerprint(context)}_"
            // Only ids with the adhan_v4_ or prepare_v2_ prefix are touched; voice, system,
            // vibrate and iqama channels are left alone. Any failure is swallowed by runCatching.
            nm.notificationChannels
                .filter {
                    (it.id.startsWith("adhan_v4_") || it.id.startsWith("prepare_v2_")) &&
                            !it.id.contains(suffix)
                }
                .forEach { nm.deleteNotificationChannel(it.id) }
        }
    }

    // Jumu'a mode: 1 = on, 0 = follows Dhuhr, otherwise off
    fun jumuaEnabled(s: com.elmetia.app.data.SettingsStore): Boolean =
        when (s.adhanJumuaMode) {
            1 -> true
            // Mode 0 ties Friday to the Dhuhr selection, because scheduleAll renames the Friday
            // Dhuhr row to Jumu'a.
            0 -> "الظهر" in s.adhanPrayers // follows Dhuhr: Friday=Dhuhr
            else -> false
        }

    /**
     * Before Android S no permission is needed for exact alarms, so this returns true there
     * without asking AlarmManager.
     */
    fun canScheduleExact(context: Context): Boolean {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()
    }

    fun scheduleAll(context: Context) {
        // Refreshed before the enabled check so the widget updates even when the adhan is turned
        // off; a widget failure cannot stop scheduling.
        runCatching { NextPrayerWidget.refresh(context) } // widget always follows (even off)
        val s = SettingsStore(context)
        PrayerSilent.restoreIfOverdue(context)
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Cancelling comes before the enabled check, so switching the adhan off clears every alarm
        // set earlier.
        cancelAllIntents(context)
        if (!s.adhanEnabled) return

        val prayerTarget = resolvePrayerTarget(context, s)
        val nowMs = System.currentTimeMillis()
        val today = Calendar.getInstance()
        // today then tomorrow so midnight does not leave a gap
        val selectedPrayers = s.adhanPrayers
        // dayIdx 0 is today and 1 is tomorrow; dayIdx*100 is added to each request code so the two
        // days' alarms for one prayer do not replace each other.
        for (dayIdx in 0..1) {
            val cal = (today.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, dayIdx) }
            val p = PrayerCalc.compute(
                prayerTarget.lat, prayerTarget.lng, prayerTarget.tz,
                prayerTarget.method, false,
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)
            )
            for ((rawName, when_) in p.rows()) {
                // Rows with this name get no alarm of any kind. A Dhuhr row that falls on a Friday
                // is renamed to Jumu'a, so it follows the Jumu'a setting and uses Jumu'a request
                // codes.
                val name = if (rawName == "الشروق") continue
                    else if (rawName == "الظهر" && PrayerCalc.isFriday(when_)) "الجمعة"
                    else rawName
                val isJumua = name == "الجمعة"
                // Jumu'a is judged only by jumuaEnabled, not by adhanPrayers; every other name
                // must be in the selected set.
                val enabled = if (isJumua) jumuaEnabled(s) else (name in selectedPrayers)
                // The adhan and prepare alarms are set only for future prayer times. The iqama
                // block below is outside this check, so with adhan at 12:30 and a 20-minute lead,
                // at 12:40 only the 12:50 iqama alarm is set.
                if (enabled && when_.after(java.util.Date(nowMs))) {
                    val adhanIntent = Intent(context, AdhanReceiver::class.java)
                        .putExtra(EXTRA_PRAYER, name).putExtra(EXTRA_KIND, KIND_ADHAN)
                    // Request code is name.hashCode()+dayIdx*100; cancelAllIntents rebuilds the
                    // same codes from the same tags. FLAG_UPDATE_CURRENT replaces the extras of
                    // any existing match.
                    val adhanPi = PendingIntent.getBroadcast(
                        context, (name.hashCode() + dayIdx * 100), adhanIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    setPrayerAlarm(context, am, when_.time, adhanPi)

                    val prepareTime = when_.time - PREPARE_LEAD_MS
                    // Example: a 05:00 adhan gives a 04:50 prepare alarm; at 04:55 it is skipped,
                    // though the 05:00 adhan is still set.
                    if (prepareTime > nowMs && name in s.adhanPrepare) {
                        val prepIntent = Intent(context, AdhanReceiver::class.java)
                            .putExtra(EXTRA_PRAYER, name).putExtra(EXTRA_KIND, KIND_PREPARE)
                        val prepPi = PendingIntent.getBroadcast(
                            context, (("$name" + "_prep").hashCode() + dayIdx * 100), prepIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                        SafeAlarm.set(context, am, prepareTime, prepPi, alarmClock = false)
                    }
                }

                // Iqama reminder: adhan time + lead minutes. Jumu'a has no lead.
                val iqMin = iqamaLeadMinutes(name, s)
                // Needs four conditions: the prayer is enabled, a lead exists (Jumu'a gives null),
                // the iqama master switch is on, and the prayer is in iqamaPrayers.
                if (enabled && iqMin != null && s.iqamaMaster && name in s.iqamaPrayers) {
                    // Example: a 12:30 adhan with a 20-minute lead gives 12:30 + 20*60000 ms =
                    // 12:50.
                    val iqamaTime = when_.time + iqMin * 60_000L
                    if (iqamaTime > nowMs) {
                        val iqIntent = Intent(context, AdhanReceiver::class.java)
                            .putExtra(EXTRA_PRAYER, name).putExtra(EXTRA_KIND, KIND_IQAMA)
                        val iqPi = PendingIntent.getBroadcast(
                            context, (("$name" + "_iqama").hashCode() + dayIdx * 100), iqIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                        SafeAlarm.set(context, am, iqamaTime, iqPi, alarmClock = false)
                    }
                }
            }
        }
    }

    /**
     * Only the adhan and test alarms pass alarmClock = true; prepare and iqama alarms pass
     * false.
     */
    private fun setPrayerAlarm(context: Context, am: AlarmManager, at: Long, pi: PendingIntent) {
        SafeAlarm.set(context, am, at, pi, alarmClock = true)
    }

    // Test alarm: Dhuhr adhan, fires after 1 minute.
    fun scheduleTest(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, AdhanReceiver::class.java)
            .putExtra(EXTRA_PRAYER, "الظهر").putExtra(EXTRA_KIND, KIND_ADHAN)
            .putExtra(EXTRA_TEST, true)
        // The fixed code 777 makes a second test replace the first, through FLAG_UPDATE_CURRENT,
        // rather than add another.
        val pi = PendingIntent.getBroadcast(
            context, 777, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The test always fires 60 seconds from now, whatever the prayer times or adhanEnabled
        // setting.
        val at = System.currentTimeMillis() + 60_000L
        setPrayerAlarm(context, am, at, pi)
    }

    // Cancels the adhan, prepare and iqama alarms of every prayer for both days.
    private fun cancelAllIntents(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val prayers = listOf("الفجر", "الظهر", "العصر", "المغرب", "العشاء", "الجمعة")
        // Covers 6 names × 2 days × 3 tags = 36 request codes, the same ones scheduleAll can
        // create, including Jumu'a for a Friday Dhuhr.
        for (name in prayers) for (dayIdx in 0..1) for (tag in listOf(name, "${name}_prep", "${name}_iqama")) {
            val intent = Intent(context, AdhanReceiver::class.java)
                .putExtra(EXTRA_PRAYER, name)
            // Intent matching ignores extras, so a PendingIntent with the same receiver and
            // request code matches the scheduled one even without EXTRA_KIND, and cancel removes
            // it.
            val pi = PendingIntent.getBroadcast(
                context, (tag.hashCode() + dayIdx * 100), intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            am.cancel(pi)
        }
    }

    /**
     * Builds the URI from the resource entry name, not the numeric id; a resId that does not exist
     * makes getResourceEntryName throw, which is why callers first check resId != 0.
     */
    fun rawUri(context: Context, resId: Int): Uri =
        Uri.parse("android.resource://${context.packageName}/raw/${context.resources.getResourceEntryName(resId)}")

    fun ensureChannel(context: Context) {
        // The DndMode migrations run before any channel is created, so the ids created below use
        // the current DndMode suffix.
        DndMode.migrate(context)
        DndMode.migrateSounds(context)
        // On Android, re-creating an existing channel id cannot change its sound, so a new
        // fingerprint needs new ids, and the old ones are removed first.
        dropStaleSoundChannels(context)
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Creates a sounded adhan channel and a sounded prepare channel for each of the six
            // prayers; re-creating an existing id is harmless.
            PRAYER_RAW.forEach { (name, resName) ->
                val channel = NotificationChannel(
                    channelFor(context, name),
                    "الأذان — $name",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "تنبيه عند دخول وقت صلاة $name"
                    DndMode.configure(context, this)
                    val resId = context.resources.getIdentifier(resName, "raw", context.packageName)
                    // A missing raw resource leaves the channel with the default notification
                    // sound; the DndMode usage decides which audio stream plays it.
                    if (resId != 0) setSound(rawUri(context, resId),
                        AudioAttributes.Builder()
                            .setUsage(DndMode.usage(context))
                            .build()
                    )
                }
                nm.createNotificationChannel(channel)

                // Preparation channel (10 minutes before the prayer)
                val prepChannel = NotificationChannel(
                    prepareChannelFor(context, name),
                    "تنبيه قبل صلاة $name بعشر دقائق",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "تنبيه صوتي قبل دخول وقت صلاة $name بعشر دقائق"
                    DndMode.configure(context, this)
                    val prepResId = context.resources.getIdentifier(
                        AdhanLooks.prepareRawFor(name), "raw", context.packageName
                    )
                    if (prepResId != 0) setSound(rawUri(context, prepResId),
                        AudioAttributes.Builder()
                            .setUsage(DndMode.usage(context))
                            .build()
                    )
                }
                nm.createNotificationChannel(prepChannel)
            }
        }
    }

    // Channel carrying the chosen voice as its sound
    private fun ensureVoiceChannel(context: Context, v: AdhanVoice) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val resId = context.resources.getIdentifier(v.raw, "raw", context.packageName)
        if (resId == 0) return
        // The id is the voice's channel id plus the DndMode suffix, matching the id
        // postAdhanNotification selects for a local voice.
        val ch = NotificationChannel(
            AdhanVoices.channelId(v) + DndMode.suffix(context),
            "الأذان — ${v.label}",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "أذان بصوت مختار"
            DndMode.configure(context, this)
            setSound(rawUri(context, resId),
                AudioAttributes.Builder().setUsage(DndMode.usage(context)).build())
        }
        nm.createNotificationChannel(ch)
    }

    // Channel with the phone's default sound
    private fun ensureSystemChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val ch = NotificationChannel(
            SYSTEM_CHANNEL + DndMode.suffix(context),
            "الأذان — صوت التنبيه فقط",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "تنبيه عند دخول وقت الصلاة بصوت الهاتف الافتراضي"
            DndMode.configure(context, this)
        }
        nm.createNotificationChannel(ch)
    }

    // Silent channel used while the play service plays the adhan
    private fun ensureVoicePlaybackChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val ch = NotificationChannel(
            VOICE_PLAYBACK_CHANNEL + DndMode.suffix(context),
            "الأذان",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "تنبيه دخول وقت الصلاة والأذان يعمل بصوت التشغيل"
            // Channel sound is fixed once the channel exists, so this silent channel gets its own
            // id, separate from the sounded ones.
            setSound(null, null) // the sound comes from the play service
            DndMode.configure(context, this)
        }
        nm.createNotificationChannel(ch)
    }

    // Vibration-only channel
    private fun ensureVibrateChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val ch = NotificationChannel(
            VIBRATE_CHANNEL + DndMode.suffix(context),
            "الأذان — اهتزاز فقط",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "اهتزاز عند دخول وقت الصلاة دون صوت"
            setSound(null, null) // لا صوت إطلاقاً
            enableVibration(true)
            // Pattern format: an initial 0 ms delay, then three 700 ms pulses separated by 300 ms
            // pauses, 2700 ms in all.
            vibrationPattern = longArrayOf(0L, 700L, 300L, 700L, 300L, 700L)
            DndMode.configure(context, this)
        }
        nm.createNotificationChannel(ch)
    }

    // Silent iqama channel used while the play service plays the iqama
    private fun ensureIqamaSilentChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val ch = NotificationChannel(
            iqamaSilentChannelId(context),
            "قد قامت الصلاة",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "تنبيه بعد الأذان بعشرين دقيقة (المغرب بعد عشر)"
            setSound(null, null)
            DndMode.configure(context, this)
        }
        nm.createNotificationChannel(ch)
    }

    // Iqama channel carrying the chosen iqama clip as its sound
    private fun ensureIqamaChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A missing clip gives resId 0, and the channel then keeps the default sound while its id
        // still names the chosen clip.
        val resId = context.resources.getIdentifier(IqamaClips.rawOf(context), "raw", context.packageName)
        val ch = NotificationChannel(
            iqamaChannelId(context),
            "قد قامت الصلاة",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "تنبيه بعد الأذان بعشرين دقيقة (المغرب بعد عشر)"
            DndMode.configure(context, this)
            if (resId != 0) setSound(rawUri(context, resId),
                AudioAttributes.Builder().setUsage(DndMode.usage(context)).build())
        }
        nm.createNotificationChannel(ch)
    }

    // De-dup: each notification (adhan/iqama/prepare) fires once per prayer per day.
    private fun firedPrefs(ctx: Context) =
        ctx.getSharedPreferences("fired_alarms", Context.MODE_PRIVATE)
    /**
     * Keys are per calendar day in the device's local time zone; Locale.US keeps the digits ASCII
     * so the keys compare equal.
     */
    private fun todayKey() =
        java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date())
    /**
     * Key format is "kind|prayer|day". A read failure returns false, so a storage error lets the
     * notification through instead of blocking it.
     */
    private fun alreadyFired(ctx: Context, kind: String, prayer: String): Boolean = runCatching {
        val set = firedPrefs(ctx).getStringSet("keys", emptySet()) ?: emptySet()
        set.contains("$kind|$prayer|${todayKey()}")
    }.getOrDefault(false)
    /**
     * Read-modify-write of one string set; it is copied into a new mutable set before editing,
     * then saved asynchronously with apply().
     */
    private fun markFired(ctx: Context, kind: String, prayer: String) = runCatching {
        val today = todayKey()
        val set = firedPrefs(ctx).getStringSet("keys", emptySet())?.toMutableSet() ?: mutableSetOf()
        // Pruning on every write keeps the set to today's entries, so it never grows past a few
        // keys.
        set.removeAll(set.filter { !it.endsWith("|$today") }) // keep only today's entries
        set.add("$kind|$prayer|$today")
        firedPrefs(ctx).edit().putStringSet("keys", set).apply()
    }

    fun postIqamaNotification(context: Context, prayer: String) {
        // One per prayer per day even if the alarm fires several times.
        if (alreadyFired(context, "iqama", prayer)) return
        // The key is written before the 5-second check and before posting, so a second alarm
        // delivery later that day returns at the first check.
        markFired(context, "iqama", prayer)
        // Drop a repeat post within 5 seconds
        val now = System.currentTimeMillis()
        // lastIqamaPostAt lives in memory only, so this guard covers repeats within one process;
        // the preference key covers the rest of the day.
        if (now - lastIqamaPostAt < 5_000L) return
        lastIqamaPostAt = now
        // In a call: vibrate only; otherwise the play service plays the iqama under a silent
        // notice, and if it cannot start the sounded iqama channel is used.
        val inCall = CallState.inCall(context)
        // The && short-circuits, so tryStartIqama is never called during a call; playService is
        // true only if the service actually started.
        val playService = !inCall && AdhanPlayService.tryStartIqama(context, prayer)
        if (playService) ensureIqamaSilentChannel(context)
        else if (inCall) ensureVibrateChannel(context)
        else ensureIqamaChannel(context)

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val openIntent = Intent(context, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        )
        val openPi = PendingIntent.getActivity(
            context, (prayer + "_iqama_open").hashCode(), openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // These branches must stay in step with the ensure calls above, or the notification would
        // name a channel that was never created.
        val channelId = when {
            playService -> iqamaSilentChannelId(context)
            inCall -> VIBRATE_CHANNEL + DndMode.suffix(context)
            else -> iqamaChannelId(context)
        }
        // setSilent(playService) mutes this notification when the service is already playing, so
        // the iqama is not heard twice.
        val notif = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setLargeIcon(com.elmetia.app.util.NotifIcon.large(context))
            .setContentTitle("قَدْ قَامَتِ الصَّلاَةُ")
            .setContentText("صلاة $prayer")
            .setColor(0xFF1F7A5C.toInt())
            .setSilent(playService)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(openPi)
            .setAutoCancel(true)
            .build()
        // A fixed id per prayer, so a repost replaces the previous iqama notification for that
        // prayer; notify failures are swallowed.
        runCatching { nm.notify((prayer + "_iqama").hashCode(), notif) }
    }

    fun postAdhanNotification(context: Context, prayer: String, test: Boolean = false) {
        // A test alarm neither checks nor records the day's de-dup key, so it can't hide the real
        // adhan.
        if (!test) {
            if (alreadyFired(context, "adhan", prayer)) return
            markFired(context, "adhan", prayer)
        }
        // Creates every per-prayer adhan channel, so the fallback channelFor id below always
        // exists on Android O and later.
        ensureChannel(context)
        // Any settings failure counts as "no vibration" rather than aborting the post; the same
        // pattern is used for the system sound and the voice.
        val vibrate = try { SettingsStore(context).adhanVibrate.contains(prayer) } catch (_: Throwable) { false }
        if (vibrate) ensureVibrateChannel(context)
        // Phone's default sound, unless vibration is chosen
        val systemSound = !vibrate && try { AdhanVoices.isSystemSound(context, prayer) } catch (_: Throwable) { false }
        if (systemSound) ensureSystemChannel(context)

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Outside a call the play service plays the chosen voice; if it cannot start,
        // a local voice is carried by its own notification channel.
        val inCall = CallState.inCall(context)
        if (inCall) ensureVibrateChannel(context)
        // Choosing vibration skips voice lookup entirely, so the play service is never started for
        // a vibrate-only prayer.
        val voice = if (vibrate) null else try { AdhanVoices.chosen(context, prayer) } catch (_: Throwable) { null }
        // The play service is attempted only for a chosen voice outside a call; a false result
        // means it did not start.
        val playService = if (voice != null && !inCall) AdhanPlayService.tryStart(context, prayer) else false
        // A voice marked remote gets no channel of its own, so if the service fails it falls
        // through to the per-prayer channel.
        if (voice != null && !playService && !voice.remote && !inCall) ensureVoiceChannel(context, voice)
        if (voice != null && playService) ensureVoicePlaybackChannel(context)
        val adhanIntent = Intent(context, AdhanAlertActivity::class.java)
            .putExtra(EXTRA_PRAYER, prayer)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val adhanPi = PendingIntent.getActivity(
            context, prayer.hashCode(), adhanIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Chosen channel matches the sound actually played
        val channelId = when {
            // Precedence, top down: vibration or a call, then system sound, then the silent
            // playback channel, then a local voice channel, then the per-prayer sounded channel.
            // Example: a remote voice whose service fails uses channelFor.
            vibrate || inCall -> VIBRATE_CHANNEL + DndMode.suffix(context)
            systemSound -> SYSTEM_CHANNEL + DndMode.suffix(context)
            voice != null && playService -> VOICE_PLAYBACK_CHANNEL + DndMode.suffix(context)
            voice != null && !voice.remote -> AdhanVoices.channelId(voice) + DndMode.suffix(context)
            else -> channelFor(context, prayer)
        }

        // Silent when the play service already plays the adhan
        val notif = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setLargeIcon(com.elmetia.app.util.NotifIcon.large(context))
            .setContentTitle(AdhanLooks.lineFor(prayer))
            .setContentText("افتح بنفكّرك للأذكار والتسبيح")
            .setColor(0xFF1F7A5C.toInt())
            .setSilent(playService)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setContentIntent(adhanPi)
            .setFullScreenIntent(adhanPi, true) // lock-screen takeover
            .setDeleteIntent(AdhanPlayService.stopPi(context)) // swiping the notification stops the adhan
            .setAutoCancel(false)
            .setTimeoutAfter(10 * 60_000L)
            .build()

        // The id is prayer.hashCode(), so a repost replaces the earlier adhan notification; it is
        // removed after 10 minutes, and swiping it away sends the play service's stop intent.
        runCatching { nm.notify(prayer.hashCode(), notif) }
    }

    fun postPrepareNotification(context: Context, prayer: String) {
        // Uses the kind string "prep", which must match between alreadyFired and markFired; it is
        // separate from KIND_PREPARE.
        if (alreadyFired(context, "prep", prayer)) return
        markFired(context, "prep", prayer)
        ensureChannel(context)
        val inCall = CallState.inCall(context)
        if (inCall) ensureVibrateChannel(context) // in a call: vibrate only
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val openIntent = Intent(context, AdhanAlertActivity::class.java)
            .putExtra(EXTRA_PRAYER, prayer)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val openPi = PendingIntent.getActivity(
            context, (prayer + "_open").hashCode(), openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // No play service is involved here: the sound comes only from the prepare channel, or the
        // vibrate channel during a call.
        val notif = NotificationCompat.Builder(context, if (inCall) VIBRATE_CHANNEL + DndMode.suffix(context) else prepareChannelFor(context, prayer))
            .setSmallIcon(R.drawable.ic_notification)
            .setLargeIcon(com.elmetia.app.util.NotifIcon.large(context))
            .setContentTitle(AdhanLooks.prepareLineFor(prayer))
            .setContentText("استعد للصلاة")
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(openPi)
            .setAutoCancel(true)
            .build()

        runCatching { nm.notify((prayer + "_prep").hashCode(), notif) }
    }
}
