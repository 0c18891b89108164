/*
 * Stores chat wallpapers as JPEG files in the app's private files directory and records each
 * file's absolute path in a private SharedPreferences file, keyed either globally or per
 * conversation. The menu dialog leads to three paths: the system picker (pick, then handleResult,
 * which runs saveFromUri on a worker thread), the app wallpaper list (appWallpapers, then
 * saveFromBitmap), or clear. apply and has both resolve through pathFor, so a chat without its own
 * image still shows the global one. pick must run before handleResult, because the target key
 * passes between them only through pendingKey.
 */
package com.elmetia.app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.Toast
import com.elmetia.app.remote.WallImages
import com.elmetia.app.remote.WallpapersSource
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.io.FileOutputStream

/**
 * Per-conversation (and optional global) chat-wallpaper store. Each background
 * is a JPEG kept under the app's private files directory; its path is stored
 * as a SharedPreferences string. Apply is best-effort and never throws.
 */
object ChatBackground {

    private const val PREFS = "chat_bg"
    private const val SCRIM = 0xE6FFFFFF.toInt()   // translucent white scrim over the image
    /**
     * Request code passed to startActivityForResult in pick; handleResult ignores any result that
     * does not carry it.
     */
    const val REQ_PICK = 7711

    /**
     * Shared by pick and handleResult across the activity round trip; a second pick before the
     * first result arrives overwrites it, so that result is saved under the later key.
     */
    private var pendingKey = ""   // conversation key awaiting a picked image

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private fun dir(ctx: Context) = File(ctx.filesDir, "chatbg").apply { mkdirs() }

    /** "all" targets the global background; anything else targets that chat. */
    private fun prefKey(key: String) = if (key == "all") "all" else "c:$key"
    /**
     * One file per key, overwritten on every save: key "42" maps to pref key "c:42" and file
     * "c_42.jpg", while "all" maps to "all.jpg".
     */
    private fun fileOf(ctx: Context, key: String) =
        File(dir(ctx), prefKey(key).replace(':', '_') + ".jpg")

    fun has(ctx: Context, key: String): Boolean = pathFor(ctx, key) != null

    /** A stored background path usable for [key], preferring a per-chat one; falls back to global for non-global keys. */
    private fun pathFor(ctx: Context, key: String): File? = prefs(ctx).run {
        // Order matters: the per-chat path is tried before the global one, and the global key
        // never adds its own path twice.
        val candidates = buildList {
            if (key != "all") getString(prefKey(key), null)?.let { add(it) }
            getString("all", null)?.let { add(it) }
        }
        // A path whose file is missing or empty is skipped, so a stale preference falls through to
        // the next candidate or yields null.
        candidates.map { File(it) }.firstOrNull { it.exists() && it.length() > 0 }
    }

    /** Paint the resolved background behind [view] under a translucent scrim; no-op if none stored. */
    fun apply(view: View, ctx: Context, key: String) {
        val file = pathFor(ctx, key) ?: return
        runCatching {
            val opts = BitmapFactory.Options().apply { inSampleSize = 2 }   // ¼ of a full decode
            // This return leaves apply itself, since runCatching is inline; a failed decode keeps
            // the view's current background.
            val bmp = BitmapFactory.decodeFile(file.absolutePath, opts) ?: return
            val bg = BitmapDrawable(view.resources, bmp).apply { gravity = Gravity.FILL }
            view.background = LayerDrawable(arrayOf<Drawable>(bg, ColorDrawable(SCRIM)))
        }
    }

    /** Write [bmp] as a JPEG stored for [key]. */
    private fun saveFromBitmap(ctx: Context, key: String, bmp: Bitmap): Boolean = runCatching {
        val dst = fileOf(ctx, key)
        // Writing to the same path replaces any earlier background for this key.
        FileOutputStream(dst).use { bmp.compress(Bitmap.CompressFormat.JPEG, 88, it) }
        // The path is recorded only after compress completes; an exception before this line leaves
        // the preference unchanged and returns false.
        prefs(ctx).edit().putString(prefKey(key), dst.absolutePath).apply()
        true
    }.getOrDefault(false)

    private fun saveFromUri(ctx: Context, key: String, uri: Uri): Boolean = runCatching {
        // Read dimensions to choose a sane inSampleSize (target ≤ ~1600 px) — avoids decoding a giant bitmap.
        var sample = 1
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds only outWidth and outHeight are filled; if the stream cannot be
        // opened they stay unset, and the loop below leaves sample at 1.
        ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        val maxSide = maxOf(bounds.outWidth, bounds.outHeight)
        // Doubles until the longest side fits: a 4000 by 3000 photo gives 4000, 2000, 1000, so
        // sample ends at 4 and the decode is about 1000 by 750.
        while (maxSide / sample > 1600) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        // The stream is opened a second time because the bounds pass consumed the first one.
        val bmp = ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
            ?: return@runCatching false
        saveFromBitmap(ctx, key, bmp)
    }.getOrDefault(false)

    fun clear(ctx: Context, key: String) {
        // For a chat key, the global background still resolves after this, so has and apply may
        // keep returning it.
        runCatching { fileOf(ctx, key).delete() }
        prefs(ctx).edit().remove(prefKey(key)).apply()
    }

    /**
     * Background dialog: offers "phone photo" (system picker), one of up to six
     * app wallpapers, and — only when a background currently resolves for [key] —
     * "reset". [onDone] fires after apply/clear so the caller can repaint.
     */
    fun menu(activity: Activity, key: String, onDone: () -> Unit = {}) {
        val labels = mutableListOf("من معرض الهاتف", "من خلفيات التطبيق")
        // The reset entry is added last, so it can only be index 2, and the else branch below is
        // reached only when a background resolves.
        if (has(activity, key)) labels += "شيل الخلفية"
        MaterialAlertDialogBuilder(activity)
            .setTitle(if (key == "all") "خلفية الرسايل" else "خلفية هذه المحادثة")
            .setItems(labels.toTypedArray()) { _, which ->
                when (which) {
                    // onDone is not passed on here; the caller supplies it again to handleResult.
                    0 -> pick(activity, key)                       // PHONE
                    1 -> appWallpapers(activity, key, onDone)      // APP
                    else -> { clear(activity, key); onDone() }     // RESET
                }
            }
            .setNegativeButton("إلغاء", null)
            .show()
    }

    /** Launch the system image picker; the chosen image lands in [handleResult]. */
    private fun pick(activity: Activity, key: String) {
        pendingKey = key
        try {
            val get = Intent(Intent.ACTION_GET_CONTENT).apply {
                type = "image/*"; addCategory(Intent.CATEGORY_OPENABLE)
            }
            activity.startActivityForResult(Intent.createChooser(get, "اختار صورة"), REQ_PICK)
        } catch (_: Throwable) {
            Toast.makeText(activity, "لا يوجد تطبيق صور على الهاتف.", Toast.LENGTH_LONG).show()
        }
    }

    /** Saves the image chosen in [pick] for the pending key. */
    fun handleResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?, onDone: () -> Unit) {
        if (requestCode != REQ_PICK || resultCode != Activity.RESULT_OK) return
        val uri = data?.data ?: return
        // Captured before the worker thread starts, so a later pick cannot change the key this
        // save uses.
        val key = pendingKey
        // Decode + downscale off the UI thread; toast the result back on main.
        Thread {
            val ok = saveFromUri(activity, key, uri)
            activity.runOnUiThread {
                if (ok) { onDone(); Toast.makeText(activity, "الخلفية اتغيرت.", Toast.LENGTH_SHORT).show() }
                else Toast.makeText(activity, "تعذّر استخدام هذه الصورة. اختر صورة أخرى.", Toast.LENGTH_LONG).show()
            }
        }.start()
    }

    /** Offers the first six non-blank app wallpapers from [WallpapersSource]; the chosen one is loaded via the local [WallImages] cache and saved as the background. */
    private fun appWallpapers(activity: Activity, key: String, onDone: () -> Unit) {
        val wallpapers = runCatching { WallpapersSource.index(activity) }.getOrNull()
        // Blank image URLs are dropped before the cap of six, so indices stay aligned with the
        // fixed label array below.
        val items = (wallpapers?.items ?: emptyList()).filter { it.img.isNotBlank() }.take(6)
        if (items.isEmpty()) {
            Toast.makeText(activity, "لا توجد خلفيات منزّلة الآن.", Toast.LENGTH_LONG).show()
            return
        }
        val labels = arrayOf("خلفية ١", "خلفية ٢", "خلفية ٣", "خلفية ٤", "خلفية ٥", "خلفية ٦")
            .copyOfRange(0, items.size)
        MaterialAlertDialogBuilder(activity)
            .setTitle("اختار خلفية")
            .setItems(labels) { _, which ->
                Thread {
                    val url = items[which].img
                    // runCatching turns an exception from the cache lookup or from the decode into
                    // null, and a null bitmap is reported as a failure instead of throwing on the
                    // worker thread.
                    val bmp = runCatching { WallImages.file(activity, url) }.getOrNull()
                        ?.let { runCatching { BitmapFactory.decodeFile(it.absolutePath) }.getOrNull() }
                    val ok = bmp != null && saveFromBitmap(activity, key, bmp)
                    activity.runOnUiThread {
                        if (ok) { onDone(); Toast.makeText(activity, "الخلفية اتغيرت.", Toast.LENGTH_SHORT).show() }
                        else Toast.makeText(activity, "تعذّر جلب هذه الخلفية. أعد المحاولة.", Toast.LENGTH_LONG).show()
                    }
                }.start()
            }
            .setNegativeButton("إلغاء", null)
            .show()
    }
}
