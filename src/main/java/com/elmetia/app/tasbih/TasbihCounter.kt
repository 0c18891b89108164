/*
 * Counts taps toward a target, starting a fresh round on the tap after each completed round and
 * tallying completed rounds in cycles. A target of zero or less never completes. The companion
 * turns numbers into Arabic-Indic digit strings for display.
 */
package com.elmetia.app.tasbih

/**
 * عدّاد المِسبحة — منطق نقيّ بلا أندرويد.
 *
 * قاعدة الختمة: عند الوصول للهدف تُصفَّر الجولة وتُحسب دورة مكتملة، ثم تُحتسَب
 * الضغطة التالية كأول ضغطة جولة جديدة (هكذا يُختم وِردٌ طويل مرّة بعد مرّة).
 * هدف <= 0 = لا نهاية (مسبحة مفتوحة).
 */
class TasbihCounter(val target: Int) {

    /**
     * Count within the current round; it stays at the target until the next tap restarts the
     * round.
     */
    var count = 0
        private set

    /** كم مرّة أُنجزت الجولة (للختمات الطويلة). تُصفَّر بـ [reset]. */
    var cycles = 0
        private set

    val isDone: Boolean
        get() = target > 0 && count >= target

    /**
     * Example: target 33 and count 10 give 23. An open counter reports Int.MAX_VALUE.
     */
    val remaining: Int
        get() = if (target > 0) (target - count).coerceAtLeast(0) else Int.MAX_VALUE

    /**
     * احتسب ضغطة. يُعيد true عند «الوصول للهدف»، ويتكرّر ذلك مع كل جولة جديدة.
     */
    fun tap(): Boolean {
        // Example: with target 33 and count 33, this tap sets count to 0 and then to 1, and the
        // tap returns false.
        if (isDone) count = 0          // ختمة جارية → جولة جديدة من البداية
        count += 1
        if (isDone) {
            cycles += 1
            return true
        }
        return false
    }

    fun reset() { count = 0; cycles = 0 }

    companion object {
        /** أرقام هندية فقط — لا فواصل آلاف. */
        fun arDigits(n: Int): String {
            val ar = charArrayOf('٠', '١', '٢', '٣', '٤', '٥', '٦', '٧', '٨', '٩')
            // Each decimal character is mapped by its offset from '0', so 104 becomes "١٠٤".
            return n.toString().map { ar[it - '0'] }.joinToString("")
        }

        /** الإظهار: «٣٣ / ٣٣» أو «١٠٤» إن كان مفتوحًا. */
        fun progress(count: Int, target: Int): String {
            val c = arDigits(count)
            return if (target > 0) "$c / ${arDigits(target)}" else c
        }
    }
}
