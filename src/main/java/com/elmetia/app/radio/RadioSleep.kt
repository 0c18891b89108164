/*
 * Formats the radio sleep timer's remaining time for the countdown line, in Arabic-Indic digits:
 * minutes and seconds ("٢٩:٥٩"), with hours in front from one hour on ("١:٠٥:٠٠").
 */
package com.elmetia.app.radio

import java.util.Locale

object RadioSleep {
    fun format(remainingMs: Long): String {
        // Rounded up, so the last second shows as 00:01 rather than 00:00.
        val total = (remainingMs.coerceAtLeast(0L) + 999) / 1000
        val h = total / 3600; val m = total % 3600 / 60; val s = total % 60
        val t = if (h > 0) "%d:%02d:%02d".format(Locale.US, h, m, s) else "%02d:%02d".format(Locale.US, m, s)
        return t.map { if (it in '0'..'9') '٠' + (it - '0') else it }.joinToString("")
    }
}
