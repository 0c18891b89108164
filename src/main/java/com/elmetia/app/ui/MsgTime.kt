/*
 * Turns a message timestamp into a short label: time of day for today, "أمس" plus the time for
 * yesterday, otherwise day/month. All of this uses Calendar in the device's default time zone.
 */
package com.elmetia.app.ui

/**
 * تنسيق ودّي لوقت الرسالة زي واتساب: الساعة:الدقيقة لو جوة النهاردة،
 * "أمس hh:mm" لو امبارح، أو التاريخ لو أقدم. بنحوّل الوقت لتقويم الجهاز
 * المحلي عشان "النهاردة/أمس" يبقوا دقة.
 */
object MsgTime {
    /** بيرجع نص الوقت لرسالة من طابع وقت بالثواني أو بالمللي ثانية. */
    fun label(ms: Long): String {
        if (ms <= 0) return ""
        val cal = java.util.Calendar.getInstance()
        // Values below 100,000,000,000 are treated as seconds and multiplied by 1000. For example,
        // 5,000 becomes 5,000,000 ms; larger values are used unchanged as milliseconds.
        cal.timeInMillis = if (ms < 100_000_000_000L) ms * 1000 else ms
        val now = java.util.Calendar.getInstance()
        val sameDay = cal.get(java.util.Calendar.YEAR) == now.get(java.util.Calendar.YEAR) &&
            cal.get(java.util.Calendar.DAY_OF_YEAR) == now.get(java.util.Calendar.DAY_OF_YEAR)
        val hh = cal.get(java.util.Calendar.HOUR_OF_DAY)
        val mm = cal.get(java.util.Calendar.MINUTE)
        val time = "${pad(hh)}:${pad(mm)}"
        if (sameDay) return time
        // امبارح؟
        val y = java.util.Calendar.getInstance()
        // Stepping back one day through Calendar crosses month and year borders. So on January 1,
        // a timestamp from December 31 of the year before still counts as yesterday.
        y.add(java.util.Calendar.DAY_OF_YEAR, -1)
        val isYesterday = cal.get(java.util.Calendar.YEAR) == y.get(java.util.Calendar.YEAR) &&
            cal.get(java.util.Calendar.DAY_OF_YEAR) == y.get(java.util.Calendar.DAY_OF_YEAR)
        if (isYesterday) return "أمس $time"
        val d = cal.get(java.util.Calendar.DAY_OF_MONTH)
        val m = cal.get(java.util.Calendar.MONTH) + 1
        // Older dates show only day and month, without the year.
        return "${pad(d)}/${pad(m)}"
    }
    private fun pad(v: Int) = if (v < 10) "0$v" else "$v"
}
