/*
 * Keeps a daily reading streak, its best value, a chosen display name, submission flags and a
 * random device id in the private "streak" preferences, and uses a JSON-over-POST service to check
 * a name, submit it and fetch the list of submitted names. markReadToday advances the stored count
 * by epoch day. currentRun reads the count back as zero once a whole day is skipped, and needsName
 * combines that with the name and submitted flags. The network methods block the calling thread on
 * HttpURLConnection, and each turns any failure into null, false or an empty list.
 */
package com.elmetia.app.quran

import android.content.Context
import android.content.SharedPreferences
import com.elmetia.app.util.Servers
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * متابعة "سلسلة المواصلة" محلياً (كم يوماً قرأت متتالياً) + رقم الجهاز
 * + الاسم المُختار + حالة التوثيق. الشبكة هنا لفحص التوفر وتوثيق الاسم.
 */
class StreakStore(private val ctx: Context) {
    private val prefs = ctx.getSharedPreferences("streak", Context.MODE_PRIVATE)

    /**
     * Days since the epoch in the local calendar, so streak checks are plain integer comparisons
     * where yesterday is today - 1.
     */
    private val today get() = LocalDate.now().toEpochDay()

    var count: Int
        get() = prefs.getInt("count", 0)
        private set(v) { prefs.edit().putInt("count", v).apply() }
    val best: Int get() = prefs.getInt("best", 0)
    var name: String
        get() = prefs.getString("name", "") ?: ""
        set(v) { prefs.edit().putString("name", v.trim()).apply() }
    val submitted: Boolean get() = prefs.getBoolean("submitted", false)
    val pendingReview: Boolean get() = prefs.getBoolean("pending", false)

    /** رقم جهاز عشوائي ثابت (24 حرف) يُنشأ لمرة واحدة. */
    val device: String get() {
        val d = prefs.getString("device", "") ?: ""
        if (d.isNotEmpty()) return d
        // A UUID's 32 hex characters without dashes, cut to the first 24 and stored so every later
        // read returns the same value.
        val n = UUID.randomUUID().toString().replace("-", "").take(24)
        prefs.edit().putString("device", n).apply()
        return n
    }

    /** يُمدّد المتتالي أو يُبدأ من جديد. */
    fun markReadToday() {
        val t = today
        val last = prefs.getLong("lastDay", 0L)
        // A second call on the same day returns early, so the count rises at most once per day.
        if (last == t) return
        // The streak continues only if the last read was exactly yesterday. With lastDay 100 and
        // count 4, today 101 gives 5 and today 103 restarts at 1. An unset lastDay of 0 also
        // restarts at 1.
        val next = if (last == t - 1) count + 1 else 1
        // All three keys go through one editor so they are applied together, and best only ever
        // rises.
        prefs.edit()
            .putLong("lastDay", t)
            .putInt("count", next)
            .putInt("best", maxOf(best, next))
            .apply()
    }

    /** المتتالي الحقيقي حتى اليوم (صفر إن انقطعت أكثر من يوم). */
    fun currentRun(): Int {
        val last = prefs.getLong("lastDay", 0L)
        val t = today
        // A run last read yesterday still counts, so it stays visible until a full day is missed.
        // With lastDay 100 and count 3, days 100 and 101 give 3 and day 102 gives 0.
        return if (last == t || last == t - 1) count else 0
    }

    /** هل وصل لأسبوع وما يزال دون اسم أو تقديم؟ */
    fun needsName() = currentRun() >= 7 && !submitted && name.isBlank()

    /**
     * submitted is set to true here and is never cleared. pending is stored as given and read back
     * through pendingReview.
     */
    fun markSubmitted(pending: Boolean) {
        prefs.edit().putBoolean("submitted", true).putBoolean("pending", pending).apply()
    }

    // ── الشبكة ────────────────────────────
    data class Check(val free: Boolean, val reason: String)

    fun checkName(candidate: String): Check? {
        return try {
            // The name is escaped through quoteJson, while device is inserted as is because it
            // holds only hex characters.
            val body = """{"name":${quoteJson(candidate)},"device":"$device"}"""
            val res = post("/name/check", body)
            val j = JSONObject(res)
            // Missing fields read as not free with an empty reason. null comes only from a thrown
            // failure such as a network error, a non-2xx status or unparsable JSON.
            Check(j.optBoolean("free", false), j.optString("reason", ""))
        } catch (_: Throwable) { null }
    }

    fun submit(): Boolean {
        return try {
            // days is the run as currentRun sees it at the moment of submitting.
            val body = """{"name":${quoteJson(name)},"days":${currentRun()},"device":"$device"}"""
            val res = post("/honor/submit", body)
            val ok = JSONObject(res).optBoolean("ok", false)
            // Only an ok reply marks the name submitted with pending true, which also stops
            // needsName from returning true.
            if (ok) markSubmitted(true)
            ok
        } catch (_: Throwable) { false }
    }

    fun honorList(): List<Pair<String, Int>> {
        return try {
            val res = post("/honor/list", "{}")
            val arr = JSONObject(res).optJSONArray("honors") ?: JSONArray()
            (0 until arr.length()).map {
                val o = arr.getJSONObject(it)
                // Entries without days default to 7, and a reply with no honors array yields an
                // empty list.
                o.optString("name") to o.optInt("days", 7)
            }
        } catch (_: Throwable) { emptyList() }
    }

    /**
     * Backslashes are escaped before quotes so the newly added backslashes are not doubled.
     * Newlines become spaces.
     */
    private fun quoteJson(s: String): String =
        "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ") + "\""

    private fun post(path: String, body: String): String {
        val c = (URL(Servers.url("https://api.example" + path))
            .openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; connectTimeout = 12000; readTimeout = 15000
            doOutput = true
            setRequestProperty("content-type", "application/json")
        }
        val (code, text) = try {
            c.outputStream.use { it.write(body.toByteArray()) }
            val code = c.responseCode
            // On a non-2xx status the body is read from errorStream, and the exception is thrown only
            // after disconnecting.
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
            code to text
        } finally {
            c.disconnect()
        }
        if (code !in 200..299) throw RuntimeException("http $code")
        return text
    }

    /** تحقق محلي من صيغة الاسم (طول/أحرف). */
    companion object {
        /** يُعيد رسالة خطأ عربية أو null إن كان الاسم مقبولاً صيغياً. */
        fun nameProblem(raw: String): String? {
            // The trimmed text is checked, which matches how the name setter stores it. Lengths
            // are counted in UTF-16 chars.
            val s = raw.trim()
            if (s.length < 3) return "الاسم قصير جدًا — ٣ حروف على الأقل."
            if (s.length > 20) return "الاسم طويل جدًا — ٢٠ حرفًا كأقصى."
            if (!Regex("^[\\u0621-\\u064A0-9a-zA-Z _.\\-]+$").matches(s)) return "الاسم يحتوي على رموز غير مسموحة."
            return null
        }
    }
}
