/*
 * Turns the user's vibration setting, plus whether a tap completed a round, into a pulse length
 * and plays it on the device vibrator. durationMs is the pure mapping; feedback reads the setting,
 * picks the platform vibrator API and swallows any failure.
 */
package com.elmetia.app.util

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import com.elmetia.app.data.SettingsStore

/**
 * Tactile feedback for the primary counting action.
 *
 * Three user modes, read from [SettingsStore]:
 *
 *  - "every tap"   : 30ms pulse per tap, 150ms when a round completes
 *  - "round only"  : 150ms when a round completes
 *  - "off"         : silence
 */
object Haptics {
    const val OFF = 0
    const val EVERY_TAP = 1
    const val ROUND_ONLY = 2

    private const val PER_TAP_MS = 30L
    private const val ROUND_MS = 150L

    /**
     * Map from mode and tap outcome to pulse duration (0 = silence).
     * Completing a round is a stronger pulse. Unknown modes behave like
     * [EVERY_TAP].
     */
    fun durationMs(mode: Int, completedRound: Boolean): Long {
        // For example, ROUND_ONLY with an ordinary tap gives 0, and an unrecognised mode such as 7
        // on a completing tap gives 150.
        return when (mode) {
            OFF -> 0L
            ROUND_ONLY -> if (completedRound) ROUND_MS else 0L
            else -> if (completedRound) ROUND_MS else PER_TAP_MS
        }
    }

    /**
     * Pulse for the user-selected mode. Never throws — a device without a
     * vibrator (or a denied permission) is silence.
     */
    fun feedback(context: Context, completedRound: Boolean) {
        val ms = durationMs(
            mode = SettingsStore(context).vibrationMode,
            completedRound = completedRound,
        )
        // A zero length returns before any system service is touched, so OFF never looks up a
        // vibrator.
        if (ms <= 0L) return
        try {
            // API 31 and newer reach the vibrator through VibratorManager; older releases use the
            // deprecated VIBRATOR_SERVICE lookup.
            val vibrator =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    (context.getSystemService(
                        Context.VIBRATOR_MANAGER_SERVICE
                    ) as VibratorManager).defaultVibrator
                } else {
                    @Suppress("DEPRECATION")
                    context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                }
            // VibrationEffect exists from API 26; earlier devices use the deprecated millisecond
            // overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(
                    VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE)
                )
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(ms)
            }
        } catch (_: Exception) {
            // Vibration unsupported/denied — silence is the right fallback.
        }
    }
}
