/*
 * Wraps every call the app makes to the users server in blocking HttpURLConnection requests. Each
 * call returns a Reply, parsed JSON or a list, and never throws. Authenticated calls send the
 * account secret from secretId. That secret lives in the shared preferences file that register,
 * adopt and setVerified write, so registration or login must finish before other calls act on the
 * stored account rather than the install id. When me or event get an unknown-account reply,
 * selfHeal re-registers from the saved registration fields and the call is retried once. A
 * one-minute preference cache backs rules, and admin calls carry a key header through their own
 * GET and POST helpers.
 */
package com.elmetia.app.remote

import android.content.Context
import android.content.SharedPreferences
import com.elmetia.app.data.OwnerGate
import com.elmetia.app.data.SettingsStore
import com.elmetia.app.util.Servers
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * عميل صغير لخادم المستخدمين: التسجيل والحساب والمنشورات والرسائل والإدارة.
 *  /register  ← الاسم + إيميل اختياري + السن + الجنس → يعيد {id, pub}
 *
 * فشل الشبكة يُبتلع بهدوء ويرجع Reply بـ ok=false وcode=0.
 */
object UsersApi {
    /**
     * Every request path is appended directly to this base, so paths passed to post, get and the
     * admin helpers start with a slash.
     */
    val BASE: String get() = Servers.url("https://users-api.example")
    /**
     * Name of the private preferences file holding the account secret, pub, registration fields,
     * verification flag, rules cache and last open day.
     */
    private const val PREFS = "users_api"
    /**
     * Used as both connect and read timeout by post, get and the admin helpers, so an unresponsive
     * server can hold a call for about ten seconds per phase.
     */
    private const val TIMEOUT_MS = 10_000
    /**
     * Shorter timeout used only by rules, so a slow server falls back to the saved rules after
     * roughly 3.5 seconds per phase.
     */
    private const val RULES_TIMEOUT_MS = 3_500

    /** مسار شكر المنشورات. */
    private const val PATH_THANK = "pposts/thanks"

    /** نتيجة آخر طلب طقس: سبب الفشل أو «تمام». */
    @Volatile var weatherDiag: String = ""

    /**
     * All reads and writes in this object go through this one MODE_PRIVATE file, so keys such as
     * secret_id are shared by the registration, login and self-heal paths.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** المعرّف السري المحفوظ، أو معرّف التثبيت لو لسه ما سجّل. */
    fun secretId(ctx: Context): String = prefs(ctx).getString("secret_id", null)
        ?: InstallPing.installId(ctx)

    /** مفتاحك العام (يرجّعه السيرفر عند التسجيل أو الدخول). */
    fun pubId(ctx: Context): String? =
        prefs(ctx).getString("pub", null)?.takeIf { it.isNotBlank() }

    /** هل سجّل المستخدم رسمياً (عنده secret_id)؟ */
    fun isRegistered(ctx: Context): Boolean = prefs(ctx).getString("secret_id", null) != null

    /** نتيجة طلب: ok لأكواد 2xx، وcode=0 عند فشل الاتصال. */
    data class Reply(val ok: Boolean, val code: Int, val json: JSONObject?, val message: String?)

    /**
     * On Android a network call from the main thread throws, and the catch below turns that into
     * code 0, so callers must run this on a background thread.
     */
    private fun post(path: String, body: JSONObject): Reply = try {
        /**
         * The connection is not yet open here, so method, timeouts and headers must be set before
         * the output stream is used, because writing the body starts the request.
         */
        val conn = (URL(BASE + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("User-Agent", "Elmetia-Android")
        }
        /**
         * use closes the stream after writing the UTF-8 bytes; responseCode below then blocks
         * until the server answers.
         */
        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        /**
         * ok covers the whole 2xx range: 201 counts as success, while 304 or 404 do not.
         */
        val ok = conn.responseCode in 200..299
        val code = conn.responseCode
        /**
         * On error codes the body comes from errorStream, which may be null; the ?. chain then
         * falls back to an empty string, and otherwise the server's error JSON reaches authMessage
         * and verifyMessage.
         */
        val text = (if (ok) conn.inputStream else conn.errorStream)
            ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        conn.disconnect()
        /**
         * An empty or non-object body gives json = null without turning the Reply into a failure,
         * so ok can be true while json is null.
         */
        val json = runCatching { JSONObject(text) }.getOrNull()
        /**
         * message is the server's message field passed through clean, so blank text or
         * placeholders like "null" become null and callers use their own wording.
         */
        Reply(ok, code, json, json?.let { clean(it.optString("message", "")) })
    } catch (_: Throwable) {
        Reply(false, 0, null, null)
    }

    /** طلب GET؛ الجسم يُقرأ فقط عند النجاح. */
    private fun get(path: String): Reply = try {
        // Same connection setup as post but with no body; any query string is already part of
        // path, built by the caller.
        val conn = (URL(BASE + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            setRequestProperty("User-Agent", "Elmetia-Android")
        }
        val code = conn.responseCode
        // Unlike post, the error body is never read, so on a non-2xx code json is null and the
        // Reply carries only the status code.
        val text = if (code in 200..299)
            conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() } else ""
        conn.disconnect()
        val json = runCatching { JSONObject(text) }.getOrNull()
        // Success is tested again from code, the same test that decided whether the body was read.
        Reply(code in 200..299, code, json, json?.let { clean(it.optString("message", "")) })
    } catch (_: Throwable) {
        Reply(false, 0, null, null)
    }

    /**
     * fresh is true for a cache hit under a minute old and for a new server copy. It is false only
     * when the server failed and the older saved copy, or null, is returned.
     */
    data class RulesReply(val json: JSONObject?, val fresh: Boolean)

    /** قواعد التطبيق من السيرفر مع كاش دقيقة؛ fresh=false لو رجعنا للنسخة المحفوظة. */
    fun rules(ctx: Context, force: Boolean = false): RulesReply {
        val p = prefs(ctx)
        val cached = p.getString("rules_json", null)
        val at = p.getLong("rules_at", 0L)
        /**
         * A cache hit needs force off, a saved copy and an age under 60,000 ms: a copy saved 45 s
         * ago is returned at once, one saved 61 s ago leads to a server request. rules_at defaults
         * to 0, so a copy with no timestamp always counts as stale.
         */
        if (!force && cached != null && System.currentTimeMillis() - at < 60_000L) {
            // A saved string that no longer parses is ignored, and the method goes on to the
            // network.
            try { return RulesReply(JSONObject(cached), true) } catch (_: Throwable) {}
        }

        /**
         * Makes its own request instead of calling get so it can use the shorter timeout; any
         * exception or non-2xx code gives null here.
         */
        val fresh: JSONObject? = runCatching {
            val conn = (URL("$BASE/rules").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = RULES_TIMEOUT_MS
                readTimeout = RULES_TIMEOUT_MS
                setRequestProperty("User-Agent", "Elmetia-Android")
            }
            val code = conn.responseCode
            val text = if (code in 200..299) conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() } else ""
            conn.disconnect()
            if (code in 200..299) JSONObject(text) else null
        }.getOrNull()

        /**
         * Only a parsed server copy replaces the cache, and its new timestamp restarts the
         * one-minute window.
         */
        if (fresh != null) {
            runCatching {
                p.edit().putString("rules_json", fresh.toString())
                    .putLong("rules_at", System.currentTimeMillis()).apply()
            }
            return RulesReply(fresh, true)
        }

        /**
         * Fallback: the previous copy, however old, is parsed again; with no saved copy, or one
         * that does not parse, json is null and fresh is false.
         */
        return RulesReply(cached?.let { runCatching { JSONObject(it) }.getOrNull() }, false)
    }

    /** يقص المسافات ويرجّع null للنص الفاضي أو "undefined"/"nan"/"null" — عشان ما نعرضها بالواجهة. */
    fun clean(raw: String?): String? {
        // Trimming comes first and the check is case-insensitive, so "  NaN " is rejected just
        // like "nan".
        val t = raw?.trim().orEmpty()
        if (t.isEmpty()) return null
        val low = t.lowercase()
        // Only these three whole words are rejected; text that merely contains one, such as "null
        // value", is returned unchanged.
        if (low == "undefined" || low == "nan" || low == "null") return null
        return t
    }

    /** يسجّل أو يحدّث الحساب ويحفظ id وpub محلياً. */
    fun register(
        ctx: Context,
        name: String,
        email: String?,
        age: Int,
        gender: String,
        country: String? = null,
        invite: String? = null,
    ): Reply {
        // Gender is normalized to exactly "female" or "male": any other input, including "Female",
        // is sent as "male".
        val body = JSONObject()
            .put("name", name.take(60)).put("gender", if (gender == "female") "female" else "male")
        // The entered fields are saved before the request and stay saved if it fails, so selfHeal
        // can resend them later. A null email keeps the saved email, and the country is saved as
        // up to two uppercase letters.
        prefs(ctx).edit().putString("reg_name", name.take(60))
            .apply { if (email != null) putString("reg_email", email) }
            .putInt("reg_age", age)
            .putString("reg_gender", if (gender == "female") "female" else "male")
            .putString("reg_country", country?.uppercase()?.take(2).orEmpty()).apply()
        // Invite codes are trimmed, uppercased and cut to 12 characters, so " ab12 " is sent as
        // "AB12".
        if (!invite.isNullOrBlank()) body.put("invite", invite.trim().uppercase().take(12))

        // أرسل secret_id إن وُجد ليحدّث نفس الحساب
        prefs(ctx).getString("secret_id", null)?.let { body.put("id", it) }
        // Optional fields are added only when present: a blank email, an age of 0 or less, or a
        // blank country is left out of the body rather than sent empty.
        if (!email.isNullOrBlank()) body.put("email", email.take(120))
        if (age > 0) body.put("age", age)
        if (!country.isNullOrBlank()) body.put("country", country.uppercase().take(2))

        // Unlike authRegister, this path sets no password flag; it only records the returned id
        // and pub.
        val res = post("/register", body)
        // id and pub are each stored only when the reply holds a usable value, so a partial reply
        // keeps the old value of the missing one. verified is written only when the key exists, so
        // otherwise the local state stays unknown or unchanged.
        if (res.ok) res.json?.let { j ->
            clean(j.optString("id", ""))?.let { prefs(ctx).edit().putString("secret_id", it).apply() }
            clean(j.optString("pub", ""))?.let { prefs(ctx).edit().putString("pub", it).apply() }
            // لو السيرفر رد بحالة التحقق، حدّثها
            if (j.has("verified")) setVerified(ctx, j.optBoolean("verified", false))
        }
        // The raw Reply is returned whether or not anything was stored, and callers decide what to
        // show.
        return res
    }

    // ── حسابات بالإيميل وكلمة السر ──

    /** هل عندك كلمة سر مضبوطة محلياً؟ */
    fun hasPassword(ctx: Context): Boolean =
        try { prefs(ctx).getBoolean("has_password", false) } catch (_: Throwable) { false }

    /**
     * Preference errors are swallowed, so a failed write leaves hasPassword at its old value
     * without telling the caller.
     */
    private fun setHasPassword(ctx: Context, v: Boolean) {
        try { prefs(ctx).edit().putBoolean("has_password", v).apply() } catch (_: Throwable) {}
    }

    /** يحفظ بيانات الحساب اللي يرجّعها السيرفر (id/pub/إيميل/اسم) ويحدّث التحقق والجنس. */
    private fun adopt(ctx: Context, j: JSONObject) {
        // All four account fields go through one editor and are applied together; a field that is
        // missing or a placeholder in the reply keeps its stored value.
        try {
            val e = prefs(ctx).edit()
            clean(j.optString("id", ""))?.let { e.putString("secret_id", it) }
            clean(j.optString("pub", ""))?.let { e.putString("pub", it) }
            clean(j.optString("email", ""))?.let { e.putString("reg_email", it) }
            clean(j.optString("name", ""))?.let { e.putString("reg_name", it) }
            e.apply()
            // Verification and gender are written after the account fields, each through its own
            // preference write.
            if (j.has("verified")) setVerified(ctx, j.optBoolean("verified", false))
            syncAccountGender(ctx, j)
        } catch (_: Throwable) {}
    }

    /** Stores the account gender locally; when the owner gate is closed it also becomes the UI gender. */
    private fun syncAccountGender(ctx: Context, j: JSONObject?) {
        try {
            // The value must be exactly "female" or "male" after clean; anything else, or a null
            // object, returns without storing anything.
            val g = clean(j?.optString("gender", "")) ?: return
            if (g != "female" && g != "male") return
            val s = SettingsStore(ctx)
            s.accountGender = g
            // When the gate is open, the separately chosen settings gender is left as it was.
            if (!OwnerGate.isOpen(ctx)) s.gender = g
        } catch (_: Throwable) {}
    }

    /** تسجيل حساب جديد: إيميل + كلمة سر + (الاسم، العمر، الجنس، البلد). يرجّع الحالة. */
    fun authRegister(
        ctx: Context, email: String, password: String,
        name: String?, age: Int, gender: String?, country: String?,
    ): Reply {
        // The password is sent exactly as typed while the email is trimmed. Format and length
        // checks happen on the server, and authMessage turns its error codes into text.
        val body = JSONObject().put("email", email.trim()).put("password", password)
        if (!name.isNullOrBlank()) body.put("name", name.trim().take(60))
        if (age > 0) body.put("age", age)
        // gender is included only when it is exactly "female" or "male". Unlike register there is
        // no default, so any other value is left out.
        if (gender == "female" || gender == "male") body.put("gender", gender)
        if (!country.isNullOrBlank()) body.put("country", country.uppercase().take(2))
        val res = post("/auth/register", body)
        // On success, adopt replaces the stored id, pub, email and name from the reply, and
        // has_password is set even when the reply had no JSON. On failure nothing local changes.
        if (res.ok) { res.json?.let { adopt(ctx, it) }; setHasPassword(ctx, true) }
        return res
    }

    /** دخول حساب سابق بإيميل+باسوورد → يحفظ بيانات الحساب. */
    fun authLogin(ctx: Context, email: String, password: String): Reply {
        val body = JSONObject().put("email", email.trim()).put("password", password)
        val res = post("/auth/login", body)
        // Same success handling as authRegister, so after a login secret_id points at the
        // logged-in account and selfHeal stops acting for this device.
        if (res.ok) { res.json?.let { adopt(ctx, it) }; setHasPassword(ctx, true) }
        return res
    }

    /** يثبّت/يغيّر الباسوورد. oldPassword يُرسل لو موجود. */
    fun setPassword(ctx: Context, password: String, oldPassword: String? = null): Reply {
        // The account is named by secretId, which is the install id when no account secret was
        // stored.
        val body = JSONObject().put("id", secretId(ctx)).put("password", password)
        // old_password is added only when non-blank; authMessage has text for the "old_password"
        // error code.
        if (!oldPassword.isNullOrBlank()) body.put("old_password", oldPassword)
        val res = post("/auth/set-password", body)
        if (res.ok) setHasPassword(ctx, true)
        return res
    }

    /** طلب كود لاستعادة الحساب. */
    fun recoverRequest(email: String): Reply =
        post("/recover/request", JSONObject().put("email", email.trim()))

    /** يتحقق من كود الاستعادة (٦ أرقام) → يعيد دخول نفس الحساب. */
    fun recoverVerify(ctx: Context, email: String, code: String): Reply {
        // Non-digits are removed before the cut to six, so "12 34-56" becomes "123456" and a
        // longer paste keeps only its first six digits.
        val body = JSONObject().put("email", email.trim())
            .put("code", code.filter(Char::isDigit).take(6))
        val res = post("/recover/verify", body)
        // A successful recovery moves the device onto the recovered account through adopt and
        // marks a password as set.
        if (res.ok) { res.json?.let { adopt(ctx, it) }; setHasPassword(ctx, true) }
        return res
    }

    /** رسالة عربية جاهزة للمستخدم من نتيجة عملية الحساب (رسالة السيرفر أولاً ثم حسب كود الخطأ). */
    fun authMessage(r: Reply): String {
        // Server text wins: any usable message is shown as is, and the error code and HTTP status
        // are consulted only when it is missing.
        clean(r.message)?.let { return it }
        // The error field is checked before the status code, so a 409 reply with error "email"
        // shows the email-format text, not the duplicate-email text.
        val code = r.json?.optString("error", "").orEmpty()
        return when {
            code == "email_used" -> "هذا البريد مستخدم في حساب آخر"
            code == "email" -> "اكتب بريد إلكتروني صحيح."
            code == "password" -> "كلمة السر لازم تكون ٨ حروف على الأقل."
            code == "code" -> "الكود غلط أو انتهت صلاحيته. اطلب كود جديد."
            code == "old_password" -> "اكتب كلمة السر الحالية الأول."
            code == "wait" -> "حاولت كثيرًا. انتظر قليلًا ثم أعد المحاولة."
            // Code 0 is what post returns for any exception, so it covers no connection, timeouts
            // and every other failure before a response.
            r.code == 0 -> "لا يوجد اتصال بالإنترنت الآن. تحقّق من الاتصال وأعد المحاولة."
            r.code == 401 -> "الإيميل أو كلمة السر غلط."
            r.code == 409 -> "هذا البريد مستخدم في حساب آخر"
            r.code == 429 -> "حاولت كثيرًا. انتظر قليلًا ثم أعد المحاولة."
            else -> "حدثت مشكلة عند السيرفر. أعد المحاولة بعد قليل."
        }
    }

    /** يتحقق من كود دعوة عند السيرفر. */
    fun inviteValid(code: String): Boolean {
        // The code is trimmed and uppercased as register does, but without the 12-character cut.
        val c = code.trim().uppercase()
        if (c.isEmpty()) return false
        val res = get("/invite/check?code=" + urlEncode(c))
        // Both an HTTP success and an explicit ok:true in the body are needed; a network failure
        // or a missing field counts as invalid.
        return res.ok && res.json?.optBoolean("ok", false) == true
    }

    /**
     * إذا الجهاز عنده بيانات حساب محفوظة بس الـ id صار مرفوض،
     * يعيد تسجيله بالبيانات المحفوظة → يرجع نفس الحساب ويثبّت الـ id الجديد بلا إعادة تسجيل يدوي.
     * يرجّع true إذا أعاد التسجيل بنجاح.
     */
    fun selfHeal(ctx: Context): Boolean {
        if (hasPassword(ctx)) return false // عنده إيميل+باسوورد → الدخول بالإيميل هو المسار
        val p = prefs(ctx)
        // Without a saved usable name there is nothing to resend, so a device that never called
        // register cannot heal.
        val name = clean(p.getString("reg_name", null)) ?: return false
        // Missing values fall back to age 0, which register leaves out of the body, and gender
        // "male"; a blank country becomes null.
        val age = p.getInt("reg_age", 0)
        val gender = p.getString("reg_gender", "male") ?: "male"
        val country = p.getString("reg_country", "")?.takeIf { it.isNotBlank() }
        // No email or invite is resent. The stored secret_id, if any, goes along as id, and on
        // success the returned id replaces it.
        val res = register(ctx, name, null, age, gender, country, null)
        return res.ok
    }

    // ── تفعيل الحساب ببريد التحقق ──
    private fun isUnknown(r: Reply): Boolean =
        !r.ok && (r.code == 404 || r.json?.optString("error", "") == "unknown")

    /** فيه نتيجة تحقق محفوظة محلياً؟ null = لسه ما اعرف */
    fun verified(ctx: Context): Boolean? =
        if (prefs(ctx).contains("verified")) prefs(ctx).getBoolean("verified", false) else null
    /**
     * The write is applied asynchronously and errors are swallowed; once written, verified() no
     * longer returns null on this device.
     */
    fun setVerified(ctx: Context, v: Boolean) {
        try { prefs(ctx).edit().putBoolean("verified", v).apply() } catch (_: Throwable) {}
    }
    /** إيميل مخزون محلياً. */
    fun savedEmail(ctx: Context): String? = clean(prefs(ctx).getString("reg_email", null))

    /** يحتاج تفعيل؟ (مسجّل بس مو متحقق) */
    fun needsVerify(ctx: Context): Boolean = isRegistered(ctx) && (verified(ctx) == false)

    /** يطلب رسالة تفعيل جديدة. */
    fun verifySend(ctx: Context): Reply {
        // Also sent when the device is not registered, using the install id from secretId. A reply
        // with verified true or false updates the flag even on an HTTP error status, and a reply
        // without the key leaves it unchanged.
        val res = post("/verify/send", JSONObject().put("id", secretId(ctx)))
        // السيرفر هو المرجع لحالة التحقق.
        res.json?.let { j ->
            if (j.optBoolean("verified", false)) setVerified(ctx, true)
            else if (j.has("verified")) setVerified(ctx, false)
        }
        return res
    }

    /** يتحقق من كود البريد (٦ أرقام). */
    fun verifyCheck(ctx: Context, code: String): Reply {
        // Digits only, at most six, as in recoverVerify; input with no digits sends an empty code.
        val clean = code.filter(Char::isDigit).take(6)
        val res = post("/verify/check", JSONObject().put("id", secretId(ctx)).put("code", clean))
        // فقط رد صريح بـ verified:true يعتمد، مو أي ok
        if (res.json?.optBoolean("verified", false) == true) setVerified(ctx, true)
        // A failed or non-confirming check never sets verified to false here, so a wrong code
        // keeps the earlier state.
        return res
    }

    /** رسالة عربية واضحة لنتيجة التفعيل. */
    fun verifyMessage(r: Reply): String {
        // Same order as authMessage: server message, then error code, then status. Only status 0
        // has its own text here; every other status gets the generic server text.
        clean(r.message)?.let { return it }
        val code = r.json?.optString("error", "").orEmpty()
        return when {
            code == "email" -> "لا يوجد بريد محفوظ. اكتب بريدك أولًا."
            code == "unknown" -> "الحساب غير مسجّل. سجّل الأول."
            code == "wrong" -> "الكود غير صحيح. أعد المحاولة."
            code == "expired" -> "الكود انتهت صلاحيته. ابعت كود جديد."
            code == "tries" -> "أدخلت الكود مرات كثيرة. أرسل كودًا جديدًا."
            code == "nocode" -> "لا يوجد كود فعّال. أرسل كودًا جديدًا من صفحة التفعيل."
            code == "code" -> "اكتب الكود السداسي الذي وصلك على بريدك."
            code == "wait" -> "انتظر قليلًا قبل ما تطلب كود جديد."
            code == "quota" -> "توقف التسجيل اليوم، أعد المحاولة غدًا."
            code == "limit" -> "طلبت الكود مرات كثيرة. أعد المحاولة بعد ساعة."
            r.code == 0 -> "لا يوجد اتصال بالإنترنت الآن. تحقّق من الاتصال وأعد المحاولة."
            else -> "حدثت مشكلة عند السيرفر. أعد المحاولة بعد قليل."
        }
    }

    /** نبضة "أنا موجود". */
    fun ping(ctx: Context) {
        // The Reply is discarded, so a failed ping leaves no trace and is not retried.
        post("/ping", JSONObject().put("id", secretId(ctx)))
    }

    /**
     * بياناتي من السيرفر — وإذا اكتشفنا أن الحساب مو موجود
     * يعيد تسجيله ويطلبها مرة ثانية بالـ id الجديد (self-heal).
     */
    fun me(ctx: Context): JSONObject? {
        // The first attempt uses the current secret; isUnknown treats a 404 or the error "unknown"
        // as a missing account.
        val res = post("/me", JSONObject().put("id", secretId(ctx)))
        // selfHeal runs only in that case and does nothing for devices with a password. If it
        // fails, the first reply is handled below as usual.
        if (isUnknown(res) && selfHeal(ctx)) {
            // أُعيد تسجيله بـ id جديد → راجع بالـ id الصحيح فوراً
            val r2 = post("/me", JSONObject().put("id", secretId(ctx)))
            // The retried reply's JSON is returned without the verified and gender updates below.
            return r2.json
        }
        // verified is used when present. Otherwise need_verify true sets the flag to false, and
        // with neither key the flag is unchanged. This also runs on the JSON of failed replies.
        res.json?.let { j ->
            if (j.has("verified")) setVerified(ctx, j.optBoolean("verified", false))
            else if (j.optBoolean("need_verify", false)) setVerified(ctx, false)
            syncAccountGender(ctx, j)
        }
        // Null when the request failed before a response or the body was not JSON.
        return res.json
    }

    /** يثبت دولتك على حسابك. */
    fun setCountry(ctx: Context, country: String): Reply =
        post("/country", JSONObject().put("id", secretId(ctx)).put("country", country.uppercase().take(2)))

    /** يثبت دعاءك المفضّل على حسابك. */
    fun setDua(ctx: Context, text: String): Reply =
        post("/dua", JSONObject().put("id", secretId(ctx)).put("text", text.take(200)))

    /** ملف عام لمستخدم حسب pub. */
    fun profile(pub: String): JSONObject? =
        get("/profile?pub=" + urlEncode(pub)).json

    /** يحدّث ملفك العام (الاسم + نبذة + السن + إظهاره + صورة). يرجّع النتيجة. */
    fun profileSet(
        ctx: Context,
        name: String?,
        bio: String?,
        age: Int,
        showAge: Boolean,
        photo: String?,
    ): Reply {
        // show_age is sent on every call, so leaving it false hides the age even when only the
        // name changes. Name, bio and photo are sent only when non-null, with name cut to 40 and
        // bio to 200 characters.
        val body = JSONObject().put("id", secretId(ctx))
        name?.let { body.put("name", it.take(40)) }
        bio?.let { body.put("bio", it.take(200)) }
        // An age of 0 or less is never sent.
        if (age > 0) body.put("age", age)
        body.put("show_age", showAge)
        // The photo string is sent as given, with no length cut.
        photo?.let { body.put("photo", it) }
        return post("/profile/set", body)
    }

    /** يثبّت جنسك (ذكر/أنثى) على الحساب ويزامنه محلياً عند النجاح. */
    fun setGender(ctx: Context, gender: String): Reply {
        // Uses the same endpoint as profileSet but sends only the gender. The local copy is taken
        // from the server's reply, not the argument, so a reply without a valid gender changes
        // nothing locally.
        val res = post("/profile/set", JSONObject().put("id", secretId(ctx)).put("gender", gender))
        if (res.ok) syncAccountGender(ctx, res.json)
        return res
    }

    /** إعداداتك المحلية للملف العام. */
    fun localProfile(ctx: Context): JSONObject = prefs(ctx).let { p ->
        JSONObject()
            .put("name", p.getString("pe_name", "") ?: "")
            .put("bio", p.getString("pe_bio", "") ?: "")
            .put("age", p.getInt("pe_age", 0))
            .put("show_age", p.getBoolean("pe_show_age", false))
    }
    /**
     * These pe_ keys are separate from the reg_ keys used by register and selfHeal, so editing the
     * local profile never changes what self-heal resends.
     */
    fun saveLocalProfile(ctx: Context, name: String, bio: String, age: Int, showAge: Boolean) {
        prefs(ctx).edit().putString("pe_name", name).putString("pe_bio", bio)
            .putInt("pe_age", age).putBoolean("pe_show_age", showAge).apply()
    }

    /**
     * Form-style encoding: a space becomes + and each non-ASCII character becomes its UTF-8 bytes
     * as percent escapes.
     */
    private fun urlEncode(s: String): String = URLEncoder.encode(s, "UTF-8")

    /** يسجّل حدث نشاط؛ يعيد المحاولة بعد self-heal لو الحساب غير معروف. */
    fun event(ctx: Context, type: String): Reply {
        // The first attempt uses the current secret; isUnknown checks for a 404 or the "unknown"
        // error code.
        val res = post("/event", JSONObject().put("id", secretId(ctx)).put("type", type))
        if (isUnknown(res) && selfHeal(ctx))
            // The single retry reads secretId again, because selfHeal may have stored a new id;
            // its Reply replaces the first one.
            return post("/event", JSONObject().put("id", secretId(ctx)).put("type", type))
        return res
    }

    /** يرسل حدث open مرة واحدة باليوم. */
    fun openEventOncePerDay(ctx: Context) {
        val p = prefs(ctx)
        // Whole days counted in UTC since the epoch, so the daily boundary is UTC midnight, not
        // local midnight; for example 90,000,000 ms and 172,799,999 ms are both day 1.
        val today = System.currentTimeMillis() / 86_400_000L
        // -1 is never a real day number here, so the first run always sends the event.
        if (p.getLong("last_open_day", -1L) == today) return
        event(ctx, "open")
        // The day is stored once event returns, whatever its result, so the open event is
        // attempted at most once per UTC day.
        p.edit().putLong("last_open_day", today).apply()
    }

    /** عدد المتصلين الآن (عمومي). يرجّع الرقم أو null عند الفشل. */
    fun onlineCount(): Int? {
        // Failure or a non-JSON body gives null rather than 0, so callers can tell an unknown
        // count from an empty one.
        val j = get("/online").json ?: return null
        // يقبل {online:n} أو {count:n}
        if (j.has("online")) {
            val n = j.optInt("online", -1)
            return if (n < 0) null else n
        }
        if (j.has("count")) {
            val n = j.optInt("count", -1)
            return if (n < 0) null else n
        }
        // Reached only when neither key is present.
        return null
    }

    /** متصدّر اليوم: الاسم والنقاط والمعرّف العام. */
    data class Top(val name: String, val points: Int, val pub: String?)

    /**
     * Null when the request fails or the leader has no usable name; points default to 0 and pub is
     * null when missing.
     */
    fun topTodayFull(): Top? {
        val j = get("/top-today").json ?: return null
        val name = clean(j.optString("name", "")) ?: return null
        return Top(name, j.optInt("points", 0), clean(j.optString("pub", "")))
    }

    /**
     * Keeps only the name and points from topTodayFull, for callers that do not need pub.
     */
    fun topToday(): Pair<String, Int>? = topTodayFull()?.let { it.name to it.points }

    /**
     * One leaderboard row; photo is null when the server sends none or a placeholder.
     */
    data class Honored(
        val name: String, val points: Int, val pub: String?,
        val photo: String? = null,
    )

    /**
     * لوحة الشرف من السيرفر. period = day | week.
     * يرجّع [] عند الفشل، وبحد أقصى ٢٠ اسم.
     */
    fun honorFull(period: String = "week"): List<Honored> {
        /**
         * Any period other than "day", including a misspelling, asks for the weekly board.
         */
        val path = if (period == "day") "/honor?period=day" else "/honor?period=week"
        val j = get(path).json ?: return emptyList()
        val arr = j.optJSONArray("top") ?: return emptyList()
        val out = ArrayList<Honored>()
        for (i in 0 until arr.length()) {
            // Entries that are not objects or have no usable name are skipped, so the list can be
            // shorter than the server's array.
            val o = arr.optJSONObject(i) ?: continue
            val name = clean(o.optString("name", "")) ?: continue
            out.add(
                Honored(
                    name, o.optInt("points", 0),
                    clean(o.optString("pub", "")),
                    photo = clean(o.optString("photo", "")),
                )
            )
        }
        /**
         * The cut to 20 comes after filtering, so 25 valid rows give the first 20 and invalid rows
         * take up no places.
         */
        return out.take(20)
    }

    /** يحوّل كود الدولة (AE) لاسم عربي (الإمارات)، ولو ما عرفناه يرجّع الكود نفسه. */
    fun countryAr(code: String?): String? {
        // Input is cleaned and uppercased first, so " sa " maps like "SA"; unknown codes come back
        // uppercased, and null or placeholders give null.
        val c = clean(code)?.uppercase() ?: return null
        return when (c) {
            "AE" -> "الإمارات"
            "AF" -> "أفغانستان"
            "AR" -> "الأرجنتين"
            "AT" -> "النمسا"
            "AU" -> "أستراليا"
            "BD" -> "بنغلاديش"
            "BE" -> "بلجيكا"
            "BH" -> "البحرين"
            "BR" -> "البرازيل"
            "CA" -> "كندا"
            "CH" -> "سويسرا"
            "CN" -> "الصين"
            "CZ" -> "التشيك"
            "DE" -> "ألمانيا"
            "DJ" -> "جيبوتي"
            "DK" -> "الدنمارك"
            "DZ" -> "الجزائر"
            "EG" -> "مصر"
            "ES" -> "إسبانيا"
            "ET" -> "إثيوبيا"
            "FR" -> "فرنسا"
            "GB" -> "بريطانيا"
            "GR" -> "اليونان"
            "HU" -> "المجر"
            "ID" -> "إندونيسيا"
            "IN" -> "الهند"
            "IQ" -> "العراق"
            "IR" -> "إيران"
            "IT" -> "إيطاليا"
            "JO" -> "الأردن"
            "JP" -> "اليابان"
            "KE" -> "كينيا"
            "KM" -> "جزر القمر"
            "KR" -> "كوريا الجنوبية"
            "KW" -> "الكويت"
            "LB" -> "لبنان"
            "LY" -> "ليبيا"
            "MA" -> "المغرب"
            "MR" -> "موريتانيا"
            "MX" -> "المكسيك"
            "MY" -> "ماليزيا"
            "NG" -> "نيجيريا"
            "NL" -> "هولندا"
            "NO" -> "النرويج"
            "OM" -> "عمان"
            "PK" -> "باكستان"
            "PL" -> "بولندا"
            "PS" -> "فلسطين"
            "PT" -> "البرتغال"
            "QA" -> "قطر"
            "RO" -> "رومانيا"
            "RU" -> "روسيا"
            "SA" -> "السعودية"
            "SD" -> "السودان"
            "SE" -> "السويد"
            "SO" -> "الصومال"
            "SY" -> "سوريا"
            "TN" -> "تونس"
            "TR" -> "تركيا"
            "UA" -> "أوكرانيا"
            "US" -> "أمريكا"
            "YE" -> "اليمن"
            "ZA" -> "جنوب أفريقيا"
            else -> c
        }
    }

    /** يحوّل ISO date (YYYY-MM-DD أو timestamp) لتاريخ عربي بسيط. */
    fun dateAr(s: String?): String? {
        // Blank input and placeholders give null; input that cannot be read comes back unchanged
        // instead of failing.
        val raw = clean(s) ?: return null
        val months = arrayOf("يناير","فبراير","مارس","أبريل","مايو","يونيو","يوليو","أغسطس","سبتمبر","أكتوبر","نوفمبر","ديسمبر")
        return try {
            val cal = Calendar.getInstance()
            val ms = raw.toLongOrNull()
            // Numbers above one billion are epoch times. Below 100 billion they are read as
            // seconds and multiplied by 1000; otherwise they are milliseconds. For example,
            // 1,500,000,000 becomes 1,500,000,000,000 ms, and a 13-digit value is used as is.
            if (ms != null && ms > 1_000_000_000L) {
                cal.timeInMillis = if (ms < 100_000_000_000L) ms * 1000 else ms
            } else {
                // Anything else, including small numbers, is parsed from its first ten characters
                // as yyyy-MM-dd, so a full ISO timestamp string keeps only its date part.
                val d = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(raw.take(10)) ?: return raw
                // The parse and the Calendar both use the device's default time zone, so the day
                // shown matches the parsed text.
                cal.timeInMillis = d.time
            }
            "${cal.get(Calendar.DAY_OF_MONTH)} ${months[cal.get(Calendar.MONTH)]} ${cal.get(Calendar.YEAR)}"
        } catch (_: Throwable) { raw }
    }

    /**
     * لوحة الشرف: أعلى المستخدمين نقاطاً (week=اسبوع/day=يوم).
     * يرجّع قائمة (اسم, نقاط) — فاضية عند عدم وجود بيانات.
     */
    fun honor(period: String = "week"): List<Pair<String, Int>> =
        honorFull(period).map { it.name to it.points }

    /**
     * نصوص لوحة الرسائل العمومية من السيرفر.
     * يرجّع قائمة نصوص — فاضية عند الفشل.
     */
    fun publicMessages(): List<String> {
        // Only the text of each post is returned; failure, a non-JSON body or a missing posts
        // array gives an empty list.
        val j = get("/board").json ?: return emptyList()
        val arr = j.optJSONArray("posts") ?: return emptyList()
        val out = ArrayList<String>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Posts without usable text are dropped.
            val text = clean(o.optString("text", "")) ?: continue
            val pub = clean(o.optString("name", "")) ?: clean(o.optString("pub_name", ""))
            out += text
        }
        return out
    }

    // ── لوحة الإعلانات ──
    /** حصّتك من الإعلانات. */
    fun boardQuota(ctx: Context): JSONObject? =
        post("/board/quota", JSONObject().put("id", secretId(ctx))).json
    /** ينشر إعلان. يرجّع Reply مع رسالة. */
    fun boardPost(ctx: Context, text: String): Reply =
        post("/board/post", JSONObject().put("id", secretId(ctx)).put("text", text.take(200)))
    /** حالة إعلاناتك. */
    fun boardMine(ctx: Context): JSONArray? =
        post("/board/mine", JSONObject().put("id", secretId(ctx))).json?.optJSONArray("posts")

    // ── خلاصة المنشورات العامة + تفاعل/تعليق ──

    /** عنصر واحد بالخلاصة. */
    data class FeedPost(
        val pid: String?, val pub: String?, val name: String, val photo: String?,
        val points: Int, val text: String, val img: String?, val at: Long,
        val friend: Boolean, val replies: Int, val shares: Int,
        var reacts: Int, var reactsBy: JSONObject?, var myKind: String,
        // عدّاد الشكر وهل شكرت أنا
        var thanks: Int = 0, var thanksMine: Boolean = false,
    )
    /**
     * posts is null when the request failed or the reply has no posts array. An empty list means
     * the array held nothing usable. message is carried in both cases.
     */
    data class FeedResult(val posts: List<FeedPost>?, val message: String?)

    /** خلاصة المنشورات العامة مع رسالة السيرفر؛ posts=null عند الفشل. */
    fun feed(ctx: Context): FeedResult {
        val res = post("/feed", JSONObject().put("id", secretId(ctx)))
        val arr = res.json?.optJSONArray("posts") ?: return FeedResult(null, res.message)
        val out = ArrayList<FeedPost>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val text = clean(o.optString("text", ""))
            val img = clean(o.optString("img", ""))
            // A post needs text or an image. With only an image its text becomes empty, and a
            // missing name is replaced by the fixed user label.
            if (text == null && img == null) continue
            // Several fields accept more than one key spelling, the first winning: total_reactions
            // over reacts, reactions over reacts_by, my over my_kind, and thanks over thanks_count
            // over thanksCount. myKind ends as an empty string when none is usable, and at is 0
            // when missing.
            out += FeedPost(
                pid = clean(o.optString("pid", "")),
                pub = clean(o.optString("pub", "")),
                name = clean(o.optString("name", "")) ?: "مستخدم",
                photo = clean(o.optString("photo", "")),
                points = o.optInt("points", 0),
                text = text ?: "",
                img = img,
                at = o.optLong("at", 0),
                friend = o.optBoolean("friend", false),
                replies = o.optInt("replies", 0),
                shares = o.optInt("shares", 0),
                reacts = o.optInt("total_reactions", o.optInt("reacts", 0)),
                reactsBy = o.optJSONObject("reactions") ?: o.optJSONObject("reacts_by"),
                myKind = clean(o.optString("my", "")) ?: clean(o.optString("my_kind", "")).orEmpty(),
                thanks = o.optInt("thanks", o.optInt("thanks_count", o.optInt("thanksCount", 0))),
                thanksMine = o.optBoolean("thanks_mine", o.optBoolean("thanksMine", false)),
            )
        }
        return FeedResult(out, res.message)
    }

    /** هل مسار الشكر مضبوط (العميل يخفي الزر لو لا). */
    fun thanksAvailable(): Boolean = PATH_THANK.isNotBlank()

    /** يشكر على منشور. يرجّع null لو مسار الشكر غير متاح. */
    fun thankPost(ctx: Context, pid: String): Reply? {
        // Null comes only from a blank PATH_THANK; otherwise this is a normal Reply from post.
        if (!thanksAvailable()) return null
        val body = JSONObject().put("id", secretId(ctx)).put("pid", pid)
        // The constant has no leading slash, so one is added here before it is joined to BASE.
        return post("/$PATH_THANK", body)
    }

    /** محادثاتك. */
    fun threads(ctx: Context): JSONArray? =
        post("/msg/threads", JSONObject().put("id", secretId(ctx))).json?.optJSONArray("threads")
    /** سجل محادثة مع شخص. */
    fun thread(ctx: Context, withPub: String): JSONArray? {
        // with is the other person's pub; the messages array is returned as raw JSON for the
        // caller to read.
        val res = post("/msg/thread", JSONObject().put("id", secretId(ctx)).put("with", withPub))
        return res.json?.optJSONArray("messages")
    }
    fun markThreadRead(ctx: Context, withPub: String) {
        // The Reply is discarded, as in ping.
        post("/msg/read", JSONObject().put("id", secretId(ctx)).put("with", withPub))
    }

    /** ينشر/يحدّث أحد أجهزتك: نصفه العمومي (مفتاح تبادل + مفتاح توقيع). password يُرسل لو موجود. */
    fun keyPut(ctx: Context, dev: String, kex: String, sign: String, password: String?): Reply {
        // dev names the device entry; kex and sign are passed through exactly as given.
        val body = JSONObject().put("id", secretId(ctx)).put("dev", dev)
            .put("kex", kex).put("sign", sign)
        // password is added when non-empty, so whitespace-only text is still sent; setPassword
        // instead skips a blank old_password.
        if (!password.isNullOrEmpty()) body.put("password", password)
        return post("/key/put", body)
    }
    /** أجهزة شخص (مفاتيحه العمومية). */
    fun keyDevices(pub: String): JSONArray? =
        get("/key?pub=" + urlEncode(pub)).json?.optJSONArray("devices")

    /** يسحب جهاز من حسابك. password يُرسل لو موجود. */
    fun keyRevoke(ctx: Context, dev: String, password: String?): Reply {
        // Same password rule as keyPut.
        val body = JSONObject().put("id", secretId(ctx)).put("dev", dev)
        if (!password.isNullOrEmpty()) body.put("password", password)
        return post("/key/revoke", body)
    }

    /** يبعث ظرفاً مشفّراً للمستلم من جهاز محدّد. */
    fun sendEnvelope(ctx: Context, dev: String, toPub: String, env: String): Reply =
        post("/msg/send", JSONObject().put("id", secretId(ctx)).put("dev", dev)
            .put("to", toPub).put("env", env))

    /** حذف رسالة حسب mode. */
    fun delMsg(ctx: Context, mid: String, mode: String): Reply =
        post("/msg/delete", JSONObject().put("id", secretId(ctx)).put("mid", mid).put("mode", mode))
    /** حذف محادثاتك كاملة. */
    fun clearMsgs(ctx: Context): Reply =
        post("/msg/clear", JSONObject().put("id", secretId(ctx)))

    /** ساعة واحدة من التفصيل الساعي للطقس. */
    data class Hour(val label: String, val temp: Int, val kind: String)

    /**
     * t is the current temperature. min and the outlook fields are null when the server leaves
     * them out, and hours holds at most four entries.
     */
    data class WeatherNow(
        val t: Int,
        val desc: String,
        val city: String,
        val outlookKind: String? = null,
        val outlookWhen: String? = null,
        val outlookStrength: String? = null,
        val hours: List<Hour> = emptyList(),
        val min: Int? = null,
    )

    /** يجيب الطقس للإحداثيات المعطاة — يرجّع null عند الفشل ويكتب السبب (أو «تمام») في [weatherDiag]. */
    fun weather(ctx: Context, lat: Double, lon: Double, name: String?): WeatherNow? {
        // Cleared first so the previous call's reason does not linger; every exit below sets it
        // again.
        weatherDiag = ""
        val body = JSONObject().put("lat", lat).put("lon", lon)
        if (!name.isNullOrBlank()) body.put("name", name.take(60))
        // No account id is sent, only the coordinates and an optional name of up to 60 characters.
        val res = post("/weather", body)
        if (!res.ok) {
            // Code 0 means no response was received; otherwise the status and any server message
            // are recorded.
            weatherDiag = if (res.code == 0) "مفيش اتصال بالسيرفر"
                          else "السيرفر رد ${res.code}" + (res.message?.let { ": $it" } ?: "")
            return null
        }
        val j = res.json ?: run { weatherDiag = "رد غير مفهوم"; return null }
        // A reply without an ok field counts as accepted; only an explicit false is a refusal.
        if (!j.optBoolean("ok", true)) { weatherDiag = "السيرفر رفض الطلب"; return null }
        if (!j.has("t")) { weatherDiag = "الرد ناقص (مفيش درجة)"; return null }
        // Int.MIN_VALUE marks a t that is present but not a number, since optInt then returns the
        // fallback.
        val t = j.optInt("t", Int.MIN_VALUE)
        if (t == Int.MIN_VALUE) { weatherDiag = "الرد ناقص (درجة غلط)"; return null }
        val desc = clean(j.optString("desc", "")).orEmpty()
        val city = clean(j.optString("city", "")).orEmpty()
        // outlook اختياري
        val ol = j.optJSONObject("outlook")
        // التفصيل الساعي اختياري (أول ٤ ساعات)؛ لو ما فيه label نبنيه من h
        val hours = mutableListOf<Hour>()
        // Only the first four array slots are examined, so a skipped slot is not replaced by a
        // later one; five entries with the second one invalid give three hours.
        j.optJSONArray("hours")?.let { arr ->
            for (i in 0 until minOf(arr.length(), 4)) {
                val o = arr.optJSONObject(i) ?: continue
                // When label is missing or a placeholder, one is built from h. An h outside 0..23
                // leaves the label blank, and the entry is skipped.
                val label = (clean(o.optString("label", "")) ?: "")
                    .ifBlank { val h = o.optInt("h", -1); if (h in 0..23) hourLabel(h) else "" }
                // Entries without t are skipped; a t that is present but not numeric becomes 0.
                val temp = if (o.has("t")) o.optInt("t", 0) else continue
                if (label.isBlank()) continue
                // The kind uses desc and falls back to k; it may end up empty.
                hours += Hour(label, temp,
                    o.optString("desc", "").trim().ifBlank { o.optString("k", "").trim() })
            }
        }
        weatherDiag = "تمام"
        // min is used only when present and not JSON null, so a null min stays null instead of
        // becoming 0.
        return WeatherNow(
            t, desc, city,
            weatherField(ol, "kind"), weatherField(ol, "when"), weatherField(ol, "strength"),
            hours, if (j.has("min") && !j.isNull("min")) j.optInt("min") else null,
        )
    }

    /**
     * A null object, a missing key or a whitespace-only value all give null.
     */
    private fun weatherField(obj: JSONObject?, key: String): String? =
        obj?.optString(key, "")?.trim()?.ifEmpty { null }

    /* ── مسابقة المعلومة اليومية ─────────────────────────────────────────
       السؤال: {ok, qid, q, options[], award, answered, chosen, correct_index}
       الإجابة: {ok, correct, correct_index, award, points} */
    data class Quiz(
        val qid: String,
        val q: String,
        val options: List<String>,
        val award: Int,
        val answered: Boolean,
        val chosen: Int?,
        val correctIndex: Int?,
    )
    /**
     * correctIndex and points are null when the reply leaves them out.
     */
    data class QuizAnswer(val correct: Boolean, val correctIndex: Int?, val award: Int, val points: Int?)

    /**
     * Any failure gives null, including an HTTP error, a missing body or ok not being true.
     */
    fun quizToday(ctx: Context): Quiz? = try {
        val res = get("/quiz/today?id=" + secretId(ctx))
        val j = res.json
        if (!res.ok || j == null || !j.optBoolean("ok", false)) null else {
            // Options keep their positions, so an index in chosen or correct_index points at the
            // same entry; missing entries become empty strings.
            val opts = j.optJSONArray("options")?.let { a ->
                buildList { for (i in 0 until a.length()) add(a.optString(i, "")) }
            } ?: emptyList()
            val qid = j.optString("qid", "").trim()
            val q = clean(j.optString("q", "")).orEmpty()
            // A quiz needs a qid, question text and at least two options; otherwise null is
            // returned, as when no quiz is available.
            if (qid.isBlank() || q.isBlank() || opts.size < 2) null
            else Quiz(
                qid = qid, q = q, options = opts,
                award = j.optInt("award", 0),
                answered = j.optBoolean("answered", false),
                chosen = if (j.has("chosen")) j.optInt("chosen") else null,
                correctIndex = if (j.has("correct_index")) j.optInt("correct_index") else null,
            )
        }
    } catch (_: Throwable) { null }

    /**
     * choice is the option's index in the list from quizToday; the reply is accepted only on HTTP
     * success with ok true.
     */
    fun quizAnswer(ctx: Context, qid: String, choice: Int): QuizAnswer? = try {
        val body = JSONObject().put("id", secretId(ctx)).put("qid", qid).put("choice", choice)
        val res = post("/quiz/answer", body)
        val j = res.json
        if (!res.ok || j == null || !j.optBoolean("ok", false)) null else QuizAnswer(
            correct = j.optBoolean("correct", false),
            correctIndex = if (j.has("correct_index")) j.optInt("correct_index") else null,
            award = j.optInt("award", 0),
            points = if (j.has("points")) j.optInt("points") else null,
        )
    } catch (_: Throwable) { null }

    // ساعة 0-23 → تسمية عربية بأرقام عربية ("٦ م" / "١٠ ص")
    private fun hourLabel(h24: Int): String {
        // Hours 0 to 11 get the morning mark and 12 to 23 the evening mark; 0 and 12 both show as
        // 12.
        val ap = if (h24 < 12) "ص" else "م"
        val h = h24 % 12
        val num = (if (h == 0) 12 else h).toString()
            .map { "٠١٢٣٤٥٦٧٨٩"[it - '0'] }.joinToString("")
        return "$num $ap"
    }

    // ── مرفقات مشفّرة ──
    /** يرفع مرفقاً مشفّراً (بيانات + توقيع بصيغة Base64) لمستلم. */
    fun attPut(ctx: Context, dev: String, toPub: String, dataB64: String, sigB64: String): Reply =
        post("/att/put", JSONObject().put("id", secretId(ctx)).put("dev", dev).put("to", toPub)
            .put("sig", sigB64).put("data", dataB64))

    // ── الحظر والإبلاغ ──
    /** يحظر أو يرفع الحظر عن مستخدم. */
    fun block(ctx: Context, targetPub: String, block: Boolean = true): Reply =
        post("/block", JSONObject().put("id", secretId(ctx)).put("target", targetPub).put("block", block))
    /** لائحتي المحظورة. */
    fun blocks(ctx: Context): JSONArray? =
        post("/blocks", JSONObject().put("id", secretId(ctx))).json?.optJSONArray("blocked")
    /** يبلغ الإدارة عن حساب/محتوى حسب kind. */
    fun report(ctx: Context, kind: String, target: String, reason: String): Reply =
        post("/report", JSONObject().put("id", secretId(ctx)).put("kind", kind)
            .put("target", target).put("reason", reason.take(200)))

    // ── طلبات الصداقة ──
    /** يبعث طلب صداقة لشخص ثاني. */
    fun friendRequest(ctx: Context, toPub: String): Reply =
        post("/friend/request", JSONObject().put("id", secretId(ctx)).put("to", toPub))
    /** الطلبات الواردة لي. */
    fun friendRequests(ctx: Context): JSONArray? =
        post("/friend/requests", JSONObject().put("id", secretId(ctx))).json?.optJSONArray("requests")
    /** يقبل أو يرفض طلب صداقة. */
    fun friendRespond(ctx: Context, fromPub: String, accept: Boolean): Reply =
        post("/friend/respond", JSONObject().put("id", secretId(ctx)).put("from", fromPub).put("accept", accept))
    /** قائمة أصدقائي. */
    fun friends(ctx: Context): JSONArray? =
        post("/friends", JSONObject().put("id", secretId(ctx))).json?.optJSONArray("friends")

    // ── الخلفيات ──
    /** سرد الخلفيات. */
    fun backgrounds(ctx: Context): JSONObject? =
        post("/backgrounds", JSONObject().put("id", secretId(ctx))).json
    /** يفتح خلفية. */
    fun unlockBackground(ctx: Context, bid: String): Reply =
        post("/backgrounds/unlock", JSONObject().put("id", secretId(ctx)).put("bid", bid))

    // ── أدوات الإدارة — كل طلب يحمل مفتاح الأدمن في رأس x-admin-key ──
    private fun adminGet(path: String, key: String): JSONObject? = try {
        // Admin reads send the key in the x-admin-key header. Any failure or non-2xx status gives
        // null, and no status code is returned.
        val conn = (URL(BASE + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"; connectTimeout = TIMEOUT_MS; readTimeout = TIMEOUT_MS
            setRequestProperty("x-admin-key", key)
            setRequestProperty("User-Agent", "Elmetia-Android")
        }
        val code = conn.responseCode
        val text = if (code in 200..299) conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() } else ""
        conn.disconnect()
        if (code in 200..299) JSONObject(text) else null
    } catch (_: Throwable) { null }

    /**
     * Same as post apart from the admin header, so admin writes report the status and server
     * message in a Reply.
     */
    private fun adminPost(path: String, key: String, body: JSONObject): Reply = try {
        val conn = (URL(BASE + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; connectTimeout = TIMEOUT_MS; readTimeout = TIMEOUT_MS
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("x-admin-key", key)
            setRequestProperty("User-Agent", "Elmetia-Android")
        }
        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        val ok = conn.responseCode in 200..299
        val code = conn.responseCode
        val text = (if (ok) conn.inputStream else conn.errorStream)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        conn.disconnect()
        val json = runCatching { JSONObject(text) }.getOrNull()
        Reply(ok, code, json, json?.let { clean(it.optString("message", "")) })
    } catch (_: Throwable) { Reply(false, 0, null, null) }

    /**
     * A blank query lists users without a filter; otherwise the encoded text is sent as q.
     */
    fun adminUsers(key: String, query: String?): JSONArray? =
        adminGet("/admin/users" + (if (query.isNullOrBlank()) "" else "?q=" + urlEncode(query)), key)?.optJSONArray("users")

    /** البلاغات الواصلة للأدمن. */
    fun adminReports(key: String): JSONArray? =
        adminGet("/admin/reports", key)?.optJSONArray("reports")

    /** المنشورات العامة — كلها أو منشورات مستخدم معيّن. */
    fun adminPosts(key: String, pub: String?): JSONArray? =
        adminGet("/admin/pposts" + (if (pub.isNullOrBlank()) "" else "?pub=" + urlEncode(pub)), key)?.optJSONArray("pposts")

    /** يحذف منشوراً عاماً. */
    fun adminDeletePost(key: String, pid: String): Reply =
        adminPost("/admin/ppost-delete", key, JSONObject().put("pid", pid))

    /** يحذف مستخدم. */
    fun adminDeleteUser(key: String, id: String): Reply =
        adminPost("/admin/delete", key, JSONObject().put("id", id))

    /** الإعلانات بانتظار الإدارة. */
    fun adminBoard(key: String): JSONArray? =
        adminGet("/admin/board", key)?.optJSONArray("posts")

    /** يعلّم بلاغ كمعالَج. */
    fun adminReportResolve(key: String, rid: String): Reply =
        adminPost("/admin/report-resolve", key, JSONObject().put("rid", rid))

    /** قرار الإدارة على إعلان حسب action. */
    fun adminBoardDecide(key: String, pid: String, action: String): Reply =
        adminPost("/admin/board-decide", key, JSONObject().put("pid", pid).put("action", action))

    /** يشيل صديق من لائحتك. */
    fun friendRemove(ctx: Context, pub: String): Reply =
        post("/friend/remove", JSONObject().put("id", secretId(ctx)).put("pub", pub))

    // ── منشورات عامة ──
    /** قائمة منشورات مستخدم. يرجّع JSONArray أو null. */
    fun pposts(pub: String): JSONArray? =
        get("/pposts?pub=" + urlEncode(pub)).json?.optJSONArray("posts")
    /** ينشر منشوراً عاماً جديداً (نص وصورة اختيارية). */
    fun addPpost(ctx: Context, text: String, img: String? = null): Reply {
        // Text is cut to 300 characters, and the image is sent only when non-blank.
        val body = JSONObject().put("id", secretId(ctx)).put("text", text.take(300))
        img?.takeIf { it.isNotBlank() }?.let { body.put("img", it) }
        return post("/pposts/add", body)
    }
    /** حصّة منشوراتك العامة، أو null عند الفشل. */
    fun ppostQuota(ctx: Context): JSONObject? =
        post("/pposts/quota", JSONObject().put("id", secretId(ctx))).json
    /** يحذف منشوراً لك. */
    fun deletePpost(ctx: Context, pid: String): Reply =
        post("/pposts/delete", JSONObject().put("id", secretId(ctx)).put("pid", pid))
    /** منشورات مستخدم، مع معرّفك لو متاح. يرجّع null عند أي فشل. */
    fun ppostsFor(ctx: Context?, pub: String): JSONArray? {
        // ctx may be null, and reading the secret is also guarded; without an id the posts are
        // requested by pub alone.
        val id = ctx?.let { runCatching { secretId(it) }.getOrNull() }
        val q = "/pposts?pub=" + urlEncode(pub) +
                (if (id != null) "&id=" + urlEncode(id) else "")
        // get never throws, so this runCatching only wraps the array lookup, and any null result
        // gives null.
        return runCatching { get(q).json?.optJSONArray("posts") }.getOrNull()
    }

    /** يتفاعل على منشور؛ kind اختياري. */
    fun ppostReact(ctx: Context, pid: String, kind: String? = null): Reply =
        post("/pposts/react", JSONObject().put("id", secretId(ctx)).put("pid", pid)
            .apply { if (kind != null) put("kind", kind) })

    /** يعلّق على منشور عام. */
    fun ppostComment(ctx: Context, pid: String, text: String): Reply =
        post("/pposts/comment", JSONObject().put("id", secretId(ctx)).put("pid", pid)
            .put("text", text.take(120)))

    /** يجيب تعليقات منشور. */
    fun ppostComments(pid: String): JSONArray? =
        get("/pposts/comments?pid=" + urlEncode(pid)).json?.optJSONArray("comments")
    /** يرسل نقاطاً لمستخدم آخر. */
    fun pointsSend(ctx: Context, toPub: String, amount: Int): Reply =
        post("/points/send", JSONObject().put("id", secretId(ctx)).put("to_pub", toPub).put("amount", amount))

    /** ملخص مؤشّرات اليوم. */
    fun statsToday(ctx: Context): JSONObject? =
        post("/stats/today", JSONObject().put("id", secretId(ctx))).json

    // ── الحالات (ستوري) ──────────────────────────────────────────
    /** سرد الحالات. يرجّع JSONArray أو null. */
    fun stories(ctx: Context): JSONArray? =
        post("/stories", JSONObject().put("id", secretId(ctx))).json?.optJSONArray("stories")
    /** ينشر حالة جديدة. */
    fun addStory(ctx: Context, card: String, ctitle: String?, text: String?): Reply {
        // card is cut to 40 characters; the optional title and text are sent only when non-blank,
        // cut to 60 and 150 characters.
        val body = JSONObject().put("id", secretId(ctx)).put("card", card.take(40))
        ctitle?.takeIf { it.isNotBlank() }?.let { body.put("ctitle", it.take(60)) }
        text?.takeIf { it.isNotBlank() }?.let { body.put("text", it.take(150)) }
        return post("/stories/add", body)
    }
    /** حالاتك أنت. */
    fun myStories(ctx: Context): JSONArray? =
        post("/stories/mine", JSONObject().put("id", secretId(ctx))).json?.optJSONArray("stories")
    /** يتفاعل على حالة بنوع kind. */
    fun reactStory(ctx: Context, sid: String, kind: String): Reply =
        post("/stories/react", JSONObject().put("id", secretId(ctx)).put("sid", sid).put("kind", kind))
    /** يرسل رداً على حالة. */
    fun replyStory(ctx: Context, sid: String, text: String): Reply =
        post("/stories/reply", JSONObject().put("id", secretId(ctx)).put("sid", sid).put("text", text.take(200)))
    /** ردود حالة. يرجّع JSONArray أو null. */
    fun storyReplies(sid: String): JSONArray? =
        post("/stories/replies", JSONObject().put("sid", sid)).json?.optJSONArray("replies")

    /** يحذف حالة لك. */
    fun deleteStory(ctx: Context, sid: String): Reply =
        post("/stories/delete", JSONObject().put("id", secretId(ctx)).put("sid", sid))
    /** أدمن: كل الحالات. يرجّع JSONArray أو null */
    fun adminStories(key: String): JSONArray? =
        adminGet("/admin/stories", key)?.optJSONArray("stories")
    /** أدمن: يحذف حالة. */
    fun adminDeleteStory(key: String, sid: String): Reply =
        adminPost("/admin/story-delete", key, JSONObject().put("sid", sid))
}
