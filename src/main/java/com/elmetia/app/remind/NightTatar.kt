package com.elmetia.app.remind

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import com.elmetia.app.data.SettingsStore
import com.elmetia.app.remote.RemoteAudios
import com.elmetia.app.util.SafeAlarm

import java.util.Calendar

/**
 * Nightly voice at 22:00, armed through [SafeAlarm] while the setting is on.
 *
 * The clip is the remote audio with id [REMOTE_ID]; [isReady] tells whether
 * its file is already on the device.
 */
object NightTatar {
    const val ACTION = "com.elmetia.app.NIGHT_TATAR"
    const val REMOTE_ID = "tatar_night"
    const val FALLBACK_RES = "tatar_night"
    private const val HOUR = 22
    private const val REQ = 7010

    /** True once the remote recording is downloaded as a file. */
    fun isReady(context: Context): Boolean = try {
        val r = RemoteAudios.byId(context, REMOTE_ID)
        r != null && r.file != null && r.file.isFile
    } catch (_: Throwable) { false }

    /** Next 22:00 epoch ms strictly after [nowMs]. */
    fun nextAt(nowMs: Long): Long {
        val c = Calendar.getInstance().apply {
            timeInMillis = nowMs
            set(Calendar.HOUR_OF_DAY, HOUR)
            set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            if (timeInMillis <= nowMs) add(Calendar.DAY_OF_YEAR, 1)
        }
        return c.timeInMillis
    }

    private fun pi(context: Context) = PendingIntent.getBroadcast(
        context, REQ,
        Intent(context, NightTatarReceiver::class.java).setAction(ACTION),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /** (Re)arm the single nightly alarm — or just remove it when the
     *  user toggles the feature off. */
    fun schedule(context: Context) {
        try {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            am.cancel(pi(context))
            if (!SettingsStore(context).tatarNightly) return
            SafeAlarm.set(context, am, nextAt(System.currentTimeMillis()), pi(context), false)
        } catch (_: Throwable) {}
    }
}
