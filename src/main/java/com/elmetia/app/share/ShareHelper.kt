/*
 * Builds share content for a Dikr and hands it to the system, either as plain text through the
 * chooser or clipboard, or as a PNG card drawn by CardRenderer in the style saved in
 * SettingsStore. Text paths run buildShareText, which appends caption. The image path runs
 * shareCardAsk, then the daily-limit check, then the optional name dialog, then shareCardImage and
 * finally shareImage. shareImage writes the PNG to the cache and exposes it through FileProvider.
 * postCardToProfile renders the same card on a background thread and uploads it instead.
 * Successful shares are recorded in DailyStats, whose daily count is what shareCardAsk compares
 * against cardShareLimit.
 */
package com.elmetia.app.share

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.Toast
import androidx.core.content.FileProvider
import com.elmetia.app.card.CardRenderer
import com.elmetia.app.data.DailyStats
import com.elmetia.app.data.Dikr
import com.elmetia.app.data.Missions
import com.elmetia.app.data.SettingsStore
import com.elmetia.app.remote.RemoteContent
import com.elmetia.app.remote.UsersApi
import com.elmetia.app.ui.PostImage
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream

/** يجهّز نص المشاركة (الذكر + مرجعه + دعوة التطبيق) ويفتح نافذة المشاركة الأصلية. */
object ShareHelper {

    /** سطر التعريف ورابط التطبيق من الإعداد البعيد، أو القيم الافتراضية عند غيابه. */
    fun caption(): String {
        // The remote config may be null or lack either field, and each field falls back on its
        // own, so the brand line and the link can come from different sources.
        val c = RemoteContent.config
        val brand = c?.brandLine ?: BRAND_LINE
        val link = c?.shareLink ?: DOWNLOAD_URL
        return "$brand\n$link"
    }

    /** النص الكامل للمشاركة (النص العادي). */
    fun buildShareText(d: Dikr, withBrand: Boolean = true): String {
        val sb = StringBuilder()
        sb.append(d.text)
        // The repeat phrase is added only when count is above one, worded by arabicCount.
        if (d.count > 1) sb.append("\n(تُقال ").append(arabicCount(d.count)).append(")")
        sb.append("\n\n").append(d.ref)
        if (withBrand) sb.append("\n\n").append(caption())
        return sb.toString()
    }

    /**
     * Numbers 1 and 2 have dedicated forms, 3 through 10 take the plural noun, and everything
     * else, including 11 and above, zero and negatives, takes the singular noun.
     */
    fun arabicCount(n: Int): String = when {
        n == 1 -> "مرة واحدة"
        n == 2 -> "مرتين"
        n in 3..10 -> "$n مرات"
        else -> "$n مرة"
    }

    /** يفتح نافذة مشاركة النظام (يُستخدم عند المشاركة كنص فقط). */
    fun shareText(context: Context, d: Dikr) {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, buildShareText(d))
        }
        // recordShare runs only if the chooser started without throwing; any failure is swallowed,
        // so the caller gets no signal either way.
        try {
            context.startActivity(Intent.createChooser(send, "شارك الذكر"))
            DailyStats(context).recordShare()
        } catch (_: Throwable) {}
    }

    /** ينسخ النص إلى الحافظة. */
    fun copyText(context: Context, d: Dikr) {
        val cb = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard gets the same branded text that shareText sends.
        cb.setPrimaryClip(ClipData.newPlainText("dhikr", buildShareText(d)))
    }

    // ── بطاقة مرئية (PNG) ──

    /** يرسم البطاقة إلى صورة حسب نمط البطاقة المحفوظ؛ يُعيد null عند الفشل. */
    fun renderCardBitmap(context: Context, d: Dikr): Bitmap? = try {
        // Any Exception during style lookup, sizing or drawing turns into a null result rather
        // than propagating.
        val store = SettingsStore(context)
        val style = store.cardStyle()
        val (w, h) = CardRenderer.sizeFor(style.sizeKey)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        CardRenderer.render(context, Canvas(bmp), w, h, d, style)
        bmp
    } catch (_: Exception) { null }

    /** ينشر البطاقة على البروفايل. يعمل على خيط خلفي، وتعود النتيجة عبر [onDone] على
     *  الخيط الرئيسي (عندما يكون السياق نشاطًا). */
    fun postCardToProfile(context: Context, d: Dikr, onDone: (Boolean, String) -> Unit) {
        // Results are posted only when the context is an Activity; with any other context onDone
        // is never called.
        val ui = { ok: Boolean, msg: String ->
            (context as? Activity)?.runOnUiThread { onDone(ok, msg) }
        }
        // Rendering, encoding and the network call all run on this new thread, and each failed
        // step reports its own message and returns early.
        Thread {
            try {
                val bmp = renderCardBitmap(context, d) ?: run {
                    ui(false, "تعذّر تجهيز البطاقة الآن."); return@Thread
                }
                val dataUrl = try { PostImage.dataUrl(bmp) } catch (_: Exception) { null }
                if (dataUrl.isNullOrBlank()) { ui(false, "تعذّر تجهيز صورة البطاقة."); return@Thread }
                // Only the first 200 characters of the dikr text are sent with the image.
                val resp = UsersApi.addPpost(context, d.text.take(200), dataUrl)
                if (!resp.ok) { ui(false, UsersApi.authMessage(resp)); return@Thread }
                // A failure while recording the share does not turn a successful post into a
                // reported failure.
                try { DailyStats(context).recordShare() } catch (_: Throwable) {}
                ui(true, "البطاقة اتنشرت على بروفايلك.")
            } catch (_: Exception) {
                ui(false, "حدثت مشكلة ولم يتم النشر. أعد المحاولة.")
            }
        }.start()
    }

    /** يرسم البطاقة ويشاركها كصورة PNG. يُعيد true عند نجاح فتح المشاركة. */
    fun shareCardImage(context: Context, d: Dikr): Boolean {
        // Same drawing steps as renderCardBitmap, but any Exception yields false so shareCardAsk
        // can fall back to text.
        return try {
            val store = SettingsStore(context)
            val style = store.cardStyle()
            val (w, h) = CardRenderer.sizeFor(style.sizeKey)
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            CardRenderer.render(context, Canvas(bmp), w, h, d, style)
            shareImage(context, bmp)
        } catch (_: Exception) { false }
    }

    /** مشاركة البطاقة كصورة، مع إتاحة كتابة اسم المُرسِل قبل المشاركة (عندما يكون السياق
     *  نشاطًا). إن وصل المستخدم الحد اليومي ([cardShareLimit]) تُعرض رسالة ولا تُنفَّذ
     *  المشاركة. عند فشل مشاركة الصورة يُشارَك النص إن طُلب [fallbackToText]. */
    fun shareCardAsk(context: Context, d: Dikr, fallbackToText: Boolean = true) {
        // تحقّق من الوصول للحد قبل فتح نافذة إدخال الاسم.
        try {
            // For example, with a limit of 5 and 5 shares already recorded today, a toast is shown
            // and nothing is shared.
            val limit = cardShareLimit(context)
            val used = DailyStats(context).sharesToday()
            if (limit > 0 && used >= limit) {
                android.widget.Toast.makeText(
                    context,
                    "وصلت حد البطاقات اليوم ($limit بطاقة). يمكنك المشاركة مجددًا غدًا.",
                    android.widget.Toast.LENGTH_LONG
                ).show()
                return
            }
        } catch (_: Throwable) { /* عند أي عطل نُكمل بالمسار المعتاد دون إيقاف الميزة */ }
        // The fallback to text happens only when the image share returned false; the limit is not
        // checked again when the dialog later runs this block.
        val go = {
            if (!shareCardImage(context, d) && fallbackToText) shareText(context, d)
        }
        // ShareNameDialog receives go as its continuation, while contexts that are not an Activity
        // skip the name step entirely.
        if (context is Activity) ShareNameDialog.show(context, go, d = d) else go()
    }

    /** الحد اليومي لمشاركة البطاقات، يُقرأ من إعدادات [UsersApi.rules]: أول قيمة موجبة من
     *  caps/limits/cards أو spend[].max_per_day لإجراء card_share؛ وإلا فالقيمة الافتراضية 5. */
    fun cardShareLimit(context: Context): Int {
        return try {
            // Missing rules JSON gives the default of 5.
            val root = UsersApi.rules(context).json ?: return 5
            val spend = root.optJSONArray("spend")
            // Takes the first spend entry whose key or id equals card_share; null entries are
            // skipped.
            val perAction = spend?.let { arr ->
                (0 until arr.length()).map { arr.optJSONObject(it) }
                    .firstOrNull { o ->
                        o != null && (o.optString("key") == "card_share" || o.optString("id") == "card_share")
                    }
            }
            // List order sets priority and non-positive values count as unset. For example,
            // caps.card_share_per_day 0 and limits.card_share_per_day 3 gives 3.
            listOf(
                capValue(root.optJSONObject("caps"), "card_share_per_day"),
                capValue(root.optJSONObject("caps"), "card_share"),
                capValue(root.optJSONObject("limits"), "card_share_per_day"),
                capValue(root.optJSONObject("cards"), "share_per_day"),
                perAction?.optInt("max_per_day", 0) ?: 0
            ).firstOrNull { it > 0 } ?: 5
        } catch (_: Throwable) { 5 }
    }

    /**
     * An absent object or key counts as 0, meaning unset.
     */
    private fun capValue(obj: JSONObject?, key: String): Int =
        if (obj != null && obj.has(key)) obj.optInt(key, 0) else 0

    /** يحفظ الصورة في ملف مؤقت ويفتح نافذة مشاركتها مع نص التعريف. يُعيد true عند نجاح
     *  فتح نافذة المشاركة وتسجيلها، وfalse عند أي فشل. */
    fun shareImage(context: Context, bitmap: Bitmap): Boolean {
        // The millisecond timestamp gives each card file its own name, so a new card does not
        // overwrite an earlier one.
        val dir = File(context.cacheDir, "shared_cards").apply { mkdirs() }
        val file = File(dir, "elmetia_card_${System.currentTimeMillis()}.png")
        return try {
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // getUriForFile throws if no provider with this authority covers the directory; that
            // exception lands in the outer catch and the method returns false.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_TEXT, caption())
                // Lets the receiving app read the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            try {
                // A chooser failure returns false before any stats or mission progress is
                // recorded.
                context.startActivity(Intent.createChooser(send, "شارك البطاقة"))
            } catch (_: Throwable) { return false }
            // These run on the caller's thread; if either throws, the outer catch returns false
            // even though the chooser already opened.
            DailyStats(context).recordShare()
            Missions(context).cardShared()
            try {
                // يُسجَّل تفاعل "مشاركة البطاقة" لدى الخادم بصمت على خيط خلفي.
                val app = context.applicationContext
                // Uses the application context so the background thread keeps no reference to an
                // Activity.
                Thread {
                    try { com.elmetia.app.remote.UsersApi.event(app, "share_card") }
                    catch (_: Throwable) {}
                }.start()
            } catch (_: Throwable) {}
            true
        } catch (_: Exception) { false }
    }

    /**
     * Used by caption only when the remote config gives no value.
     */
    const val BRAND_LINE = "من تطبيق بنفكّرك"
    const val DOWNLOAD_URL = "https://share-link.example/"
}
