/*
 * Reads seasonal colour windows from a colours pack, where each entry may carry from/to month-day
 * strings. valid gates a pack before it is used. windows converts dated entries into sortable MMDD
 * integers keyed by "key". inWindow then tests today() against a window, including ranges that
 * wrap past the year end.
 */
package com.elmetia.app.remote

import org.json.JSONObject
import java.time.LocalDate
import java.time.Month

/**
 * ألوان المواسم: كل مدخل في "colours" له {from,to} بصيغة «MM-DD». بلا نوافذ = بلا أثر.
 */
object RemoteSeasons {
    private val MD = Regex("^(\\d{2})-(\\d{2})$")

    /** رقم مرتّب MM*100+DD أو null عند تاريخ غير صالح (طول الشهر عبر Month.of). */
    fun md(s: String): Int? {
        val m = MD.matchEntire(s) ?: return null
        val mon = m.groupValues[1].toInt()
        val day = m.groupValues[2].toInt()
        // Month.maxLength accepts 02-29 in every year; "02-30" gives null, and "12-05" gives 1205.
        return if (mon in 1..12 && day in 1..31 && day <= Month.of(mon).maxLength()) mon * 100 + day else null
    }

    /** التحقّق قبل التفعيل: كل مدخل إمّا بلا تواريخ أو مكتمل وتاريخاه صالحان. */
    fun valid(json: String): Boolean = try {
        val arr = JSONObject(json).getJSONArray("colours")
        var ok = true
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val f = o.optString("from", ""); val t = o.optString("to", "")
            // Having exactly one of from/to fails; having neither counts as an undated entry.
            if (f.isEmpty() != t.isEmpty()) {
                ok = false
            } else if (f.isNotEmpty() && (md(f) == null || md(t) == null)) {
                ok = false
            }
        }
        ok
    } catch (_: Throwable) {
        false
    }

    /** المفتاح ⇒ (من، إلى) كأرقام مرتّبة؛ المداخل بلا تواريخ صالحة تُتخطّى. */
    fun windows(json: String): Map<String, Pair<Int, Int>> = try {
        val arr = JSONObject(json).getJSONArray("colours")
        val out = HashMap<String, Pair<Int, Int>>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // Entries with missing or invalid dates are skipped. A repeated key keeps the last
            // window, and a missing "key" throws, which empties the whole map.
            val f = md(o.optString("from", "")) ?: continue
            val t = md(o.optString("to", "")) ?: continue
            out[o.getString("key")] = f to t
        }
        out
    } catch (_: Throwable) {
        emptyMap()
    }

    /** تاريخ اليوم في المنطقة المحلّية بنفس صيغة md. */
    fun today(): Int {
        val d = LocalDate.now()
        // Uses the same encoding as md, so 3 January gives 103 and compares correctly against
        // window bounds.
        return d.monthValue * 100 + d.dayOfMonth
    }

    /** داخل نافذة مرتّبة، مع التفاف السنة (ديسمبر→يناير) متى from>to. */
    fun inWindow(from: Int, to: Int, today: Int): Boolean =
        if (from <= to) today in from..to else today >= from || today <= to
}
