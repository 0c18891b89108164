/*
 * Controls a hidden owner panel. Arming writes a preference that expires 60 seconds later. The
 * open flag is kept both in memory and in preferences, and a launcher alias is turned on to show
 * the panel icon or off to hide it. attachHold lets a long press on a view trigger a callback, and
 * buzz gives haptic feedback.
 */
package com.elmetia.app.data

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.MotionEvent
import android.view.View

/**
 * Доступ владельца: короткое окно взведения, флаг открытой панели
 * и переключение alias-значка панели.
 */
object OwnerGate {
    /**
     * Holds open state for the current process only; isOpen also checks the stored panel_open
     * flag.
     */
    @Volatile var sessionOpen = false

    private const val ARM_WINDOW_MS = 60_000L

    private const val HOLD_MS = 6_000L

    private fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences("owner_gate", Context.MODE_PRIVATE)

    /** Взводит окно длиной [ARM_WINDOW_MS] от текущего момента. */
    fun arm(context: Context) { prefs(context).edit().putLong("armed_until", System.currentTimeMillis() + ARM_WINDOW_MS).apply() }

    /**
     * Without an armed_until value the default 0 keeps this false; clear removes the value with
     * the same effect.
     */
    fun isArmed(context: Context): Boolean = System.currentTimeMillis() < prefs(context).getLong("armed_until", 0L)

    /** Сохранённый флаг открытой панели (см. [isOpen]). */
    fun panelOpen(context: Context): Boolean = prefs(context).getBoolean("panel_open", false)

    fun setPanelOpen(context: Context, open: Boolean) {
        prefs(context).edit().putBoolean("panel_open", open).apply()
    }

    /**
     * Keeps the alias enabled while the "all" activation stands; a start through the alias arms.
     */
    fun syncAlias(context: Context) {
        val granted = Activation.has(context, Activation.PACK_ALL)
        setAlias(context, granted)
        if (granted && (context as? Activity)?.intent?.component?.className == "${context.packageName}.OwnerPanelAlias") arm(context)
    }

    /** Показывает значок панели, включая alias `OwnerPanelAlias`. */
    fun revealPanelIcon(context: Context) = setAlias(context,true)

    /** Прячет значок панели, выключая alias `OwnerPanelAlias`. */
    fun hidePanelIcon(context: Context) = setAlias(context, false)

    private fun setAlias(c: Context, on: Boolean) {
        try {
            // DONT_KILL_APP keeps the running process alive while the component state changes; any
            // failure is swallowed.
            c.packageManager.setComponentEnabledSetting(
                ComponentName(c.packageName, "${c.packageName}.OwnerPanelAlias"),
                if (on) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP,
            )
        } catch (e: Throwable) {
        }
    }

    fun isOpen(context: Context) = sessionOpen || panelOpen(context)

    fun clear(context: Context) {
        prefs(context).edit().remove("armed_until").apply()
    }

    /** Короткая вибрация в 40 мс, если вибромотор есть. */
    fun buzz(context: Context) {
        val v = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
        if (!v.hasVibrator()) return
        // VibrationEffect needs API 26; older devices use the deprecated millisecond overload.
        if (Build.VERSION.SDK_INT >= 26) v.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE))
        else @Suppress("DEPRECATION") v.vibrate(40)
    }

    /**
     * Вызывает [onHold], если [view] остаётся нажатым [holdMs] миллисекунд.
     * Касание не поглощается, обычный долгий тап подавляется.
     */
    fun attachHold(view: View, holdMs: Long = HOLD_MS, onHold: () -> Unit) {
        view.isClickable = true
        // Срабатывает, только если палец так и не отпустили.
        val holdCheck = Runnable { if (view.isPressed) { view.isPressed = false; onHold() } }
        view.setOnTouchListener { v, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    v.isPressed = true
                    v.removeCallbacks(holdCheck)
                    v.postDelayed(holdCheck, holdMs)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { v.isPressed = false; v.removeCallbacks(holdCheck) }
                else -> {}
            }
            // Returning false leaves the event to the view's own handling.
            false
        }
        // Consuming the long click keeps a normal long press from doing anything before the hold
        // fires.
        view.setOnLongClickListener { true }
    }
}
