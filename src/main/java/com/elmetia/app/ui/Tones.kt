package com.elmetia.app.ui

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.elmetia.app.remote.OwnerPublish
import com.elmetia.app.util.Servers
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Tones — نغمات يديرها المالك من الـservice.
 * يجلب التهيئة ويخزّنها محلياً، وإن قال الـservice أنها مفعّلة تُعرض قائمة الأصوات.
 */
object Tones {
    private const val PREFS = "tones_cache"
    private const val KEY = "config_json"

    /** تهيئة مخزّنة — بلا شبكة هنا. */
    fun cached(ctx: Context): JSONObject? = runCatching {
        val s = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
        if (s.isNullOrBlank()) null else JSONObject(s)
    }.getOrNull()

    /** يحدّث التهيئة من الـservice في الخلفية. */
    fun refresh(ctx: Context) {
        runCatching {
            val app = ctx.applicationContext
            Thread {
                runCatching {
                    val cfg = OwnerPublish.getConfig() ?: return@Thread
                    app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .edit().putString(KEY, cfg.toString()).apply()
                }
            }.start()
        }
    }

    /** هل النغمات مفعّلة؟ */
    fun enabled(ctx: Context): Boolean = cached(ctx)?.optBoolean("tones_enabled", false) == true

    data class Sound(val id: String, val name: String, val url: String)

    /** الأصوات المعروضة (بدون الفارغة). */
    fun sounds(ctx: Context): List<Sound> {
        val arr = cached(ctx)?.optJSONArray("tones") ?: return emptyList()
        val out = ArrayList<Sound>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val name = o.optString("name", "").trim()
            val url = o.optString("url", "").trim()
            val id = o.optString("", name).trim()
            if (name.isEmpty() || url.isEmpty() || name.equals("null", true)) continue
            out.add(Sound(id, name, url))
        }
        return out
    }

    /**
     * يحفظ الصوت في مكتبة الرنات عبر MediaStore (RELATIVE_PATH Ringtones على A10+)
     * ثم يفتح منتقي الرنات النظامي.
     * يعيد true إن نُزِّل وفُتح المنتقي.
     */
    fun saveAsRingtone(ctx: Context, sound: Sound): Boolean = runCatching {
        val bytes = download(sound.url) ?: return false
        val safeName = sound.name.replace(Regex(""), " ").trim().ifEmpty { "elmetia" } + ""
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, safeName)
            put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg")
            put(MediaStore.Audio.Media.TITLE, sound.name)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES)
                put(MediaStore.Audio.Media.IS_RINGTONE, 1)
            }
        }
        val uri = ctx.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)
            ?: return false
        ctx.contentResolver.openOutputStream(uri)?.use { it.write(bytes) } ?: return false

        val pick = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
            putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE)
            putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "اختر النغمة")
            putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
            putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
        }
        pick.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(pick)
        true
    }.getOrDefault(false)

    private fun download(url: String): ByteArray? = runCatching {
        val conn = (URL(Servers.url(url)).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000; readTimeout = 20_000
            setRequestProperty("User-Agent", "Elmetia-Android")
        }
        val b = if (conn.responseCode in 200..299) conn.inputStream.use { it.readBytes() } else null
        conn.disconnect(); b
    }.getOrNull()
}
