/*
 * Builds a modal dialog for writing a post of up to 200 characters, with an optional image that is
 * either a photo from the gallery or a rendered card from the app's content. The object keeps the
 * current image selection and the views that preview it in fields that `show`, `onActivityResult`,
 * `pickCard` and `paint` all share. Every change to the selection goes through `paint`, which
 * keeps the preview, the clear button and the card-button label in step. On publish, the chosen
 * bitmap is turned into a data URL and sent with the text on a background thread. The result is
 * then reported on the UI thread through `onDone`.
 */
package com.elmetia.app.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.elmetia.app.data.ContentRepository
import com.elmetia.app.data.Dikr
import com.elmetia.app.data.SettingsStore
import com.elmetia.app.remote.UsersApi
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Dialog for composing a short post with an optional picked photo or an app card as its image.
 */
object PostComposer {

    /**
     * Public so the host Activity can recognise the picker result and forward it to
     * `onActivityResult`.
     */
    const val REQ_GALLERY = 4911
    /**
     * Longest side, in pixels, that `readBitmap` aims for. It is reached only by halving, so
     * decoded images can be smaller than this.
     */
    private const val MAX_PICK_SIDE = 1600

    // Per-dialog ephemeral image state (composer is modal, one at a time).
    private var photo: Bitmap? = null   // user-picked photo
    /**
     * `photo` and `card` are never both set by this code: each path that sets one clears the
     * other, so `photo ?: card` always names the single current image.
     */
    private var card: Bitmap? = null    // rendered dhikr card
    /**
     * These view references are replaced on every `show`. Before the first `show` they are null,
     * and `paint` then skips them through its null-safe calls.
     */
    private var thumb: ImageView? = null
    private var clearBtn: TextView? = null
    private var cardBtn: TextView? = null

    /**
     * Shows the composer. onDone(true, msg) on success, onDone(false, msg) otherwise;
     * msg is the server message and may be null.
     */
    fun show(activity: Activity, onDone: (Boolean, String?) -> Unit) {
        // Clears any selection left from an earlier dialog so a new composer starts with no image.
        photo = null
        card = null
        val d = activity.resources.displayMetrics.density
        val ctx = activity

        val et = EditText(ctx).apply {
            hint = "اكتب شيئًا قصيرًا (٢٠٠ حرف)"; textSize = 15f; minLines = 2
            filters = arrayOf(InputFilter.LengthFilter(200))
        }

        // Live preview of the selected image (whether picked photo or exported card).
        thumb = ImageView(ctx).apply {
            visibility = View.GONE
            scaleType = ImageView.ScaleType.CENTER_CROP
            // Together with the rounded background, this clips the cropped image to rounded
            // corners.
            clipToOutline = true
            background = GradientDrawable().apply { cornerRadius = d * 14f }
            // -1 is MATCH_PARENT and -2 is WRAP_CONTENT. The preview spans the full width at a
            // fixed height of 140dp.
            layoutParams = LinearLayout.LayoutParams(-1, dp(d, 140f)).apply {
                topMargin = dp(d, 10f)
            }
        }
        clearBtn = TextView(ctx).apply {
            text = "امسح الصورة"; textSize = 12.5f; gravity = Gravity.CENTER
            setTextColor(0xFFB3261E.toInt())
            setPadding(dp(d, 14f), dp(d, 7f), dp(d, 14f), dp(d, 7f))
            background = GradientDrawable().apply {
                cornerRadius = d * 14f; setColor(Color.TRANSPARENT)
                setStroke(dp(d, 1f), 0xFFB3261E.toInt())
            }
            visibility = View.GONE; isClickable = true
            // Clears both sources at once, so `paint` then hides the preview and this button.
            setOnClickListener { photo = null; card = null; paint() }
            layoutParams = LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(d, 8f) }
        }

        // Wrapping row of image options:
        //  • "أضف كارت من التطبيق" — render a dua from the app as a card.
        //  • "صورة من المعرض"      — pick a real photo (downscaled before upload).
        val addRow = FlowLayout(ctx).apply {
            hGap = dp(d, 8f); vGap = dp(d, 6f)
            setPadding(0, dp(d, 10f), 0, 0)
            layoutParams = LinearLayout.LayoutParams(-1, -2)
            // The chip is kept in `cardBtn` so that `paint` can change its label once a card is
            // chosen.
            addView(chip(activity, d, "أضف كارت من التطبيق") { pickCard(activity) }.also { cardBtn = it })
            addView(chip(activity, d, "صورة من المعرض") { pickGallery(activity) })
        }

        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(d, 16f), dp(d, 10f), dp(d, 16f), 0)
            addView(et)
            addView(thumb)
            addView(clearBtn)
            addView(addRow)
        }

        // The positive button gets a null listener here and a real one in the show listener. That
        // stops it from dismissing the dialog on its own, so the dialog stays open after a failed
        // check or a failed publish.
        val dlg = MaterialAlertDialogBuilder(ctx)
            .setTitle("منشور جديد")
            .setView(box)
            .setPositiveButton("انشر", null)
            .setNegativeButton("إلغاء", null)
            .create()
        dlg.setOnShowListener {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { btn ->
                if (NeedSignIn.guard(activity)) return@setOnClickListener  // dialog stays open
                val body = et.text.toString().trim()
                // If turning the bitmap into a data URL throws, the image is dropped as if none
                // were chosen. With an empty body, the check below then stops the post.
                val img = (photo ?: card)?.let { bmp ->
                    try { PostImage.dataUrl(bmp) } catch (_: Throwable) { null }
                }
                if (body.isEmpty() && img == null) {
                    toast(activity, "اكتب حاجة أو اختار صورة الأول."); return@setOnClickListener
                }
                toast(activity, "بينشر…")
                btn.isEnabled = false
                Thread {
                    // The network call runs off the main thread. Any exception becomes a null
                    // result and is handled as a failure.
                    val r = try { UsersApi.addPpost(activity, body, img) } catch (_: Throwable) { null }
                    activity.runOnUiThread {
                        // `msg` is null when the call threw or the response had no JSON. In that
                        // case the toasts fall back to their default texts.
                        val msg = r?.json?.let { UsersApi.clean(it.optString("message", "")) }
                        if (r != null && r.ok) {
                            // Show the points gained for posting.
                            r.json?.let { PointsBurst.note(activity, it.optInt("points", -1)) }
                            // A failure while dismissing is swallowed so that the toast and
                            // `onDone(true, …)` still run.
                            try { dlg.dismiss() } catch (_: Throwable) {}
                            toast(activity, msg ?: "اتنشر.")
                            onDone(true, msg)
                        } else {
                            btn.isEnabled = true
                            toast(activity, msg ?: "تعذّر النشر الآن، أعد المحاولة.")
                            onDone(false, msg)
                        }
                    }
                }.start()
            }
        }
        // Called before showing so the views start in the no-image state, with the default card
        // label.
        paint()
        dlg.setOnDismissListener {
            photo = null; card = null
            thumb = null; clearBtn = null; cardBtn = null
        }
        dlg.show()
    }

    /** A small outlined pill button used in the image-options row. */
    private fun chip(activity: Activity, d: Float, label: String, tap: () -> Unit) =
        TextView(activity).apply {
            text = label; textSize = 13f; gravity = Gravity.CENTER
            setTextColor(0xFFB8912A.toInt())
            setPadding(dp(d, 14f), dp(d, 8f), dp(d, 14f), dp(d, 8f))
            background = GradientDrawable().apply {
                cornerRadius = d * 15f; setColor(0x14D4AF37); setStroke(dp(d, 1f), 0x66D4AF37)
            }
            isClickable = true; setOnClickListener { tap() }
        }

    /** Photo-picker result hand-off — called from the host Activity's onActivityResult. */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returns false for other request codes so the host can handle them. A cancelled pick
        // still returns true, because the result belonged to this composer.
        if (requestCode != REQ_GALLERY) return false
        if (resultCode != Activity.RESULT_OK) return true
        val uri = data?.data
        val bmp = if (uri != null) readBitmap(activity, uri) else null
        if (bmp == null) { toast(activity, "تعذّر قراءة هذه الصورة. اختر صورة أخرى."); return true }
        // A new photo replaces any chosen card.
        photo = bmp; card = null; paint()
        return true
    }

    /** Refresh the thumbnail / clear-button / card-button to reflect the current selection. */
    private fun paint() {
        val bmp = photo ?: card
        thumb?.let {
            if (bmp != null) { it.setImageBitmap(bmp); it.visibility = View.VISIBLE }
            else { it.setImageDrawable(null); it.visibility = View.GONE }
        }
        clearBtn?.visibility = if (bmp != null) View.VISIBLE else View.GONE
        // The label shows whether a card is already set. Choosing a photo clears the card and
        // resets the label.
        cardBtn?.text = if (card != null) "غيّر الكارت" else "أضف كارت من التطبيق"
    }

    /** Opens the system photo picker. The caller MUST forward onActivityResult(REQ_GALLERY). */
    private fun pickGallery(activity: Activity) {
        try {
            val i = Intent(Intent.ACTION_GET_CONTENT).apply {
                type = "image/*"; addCategory(Intent.CATEGORY_OPENABLE)
            }
            // If no app can handle the chooser intent, the resulting exception is caught and the
            // user gets a toast instead.
            activity.startActivityForResult(Intent.createChooser(i, "اختار صورة"), REQ_GALLERY)
        } catch (_: Throwable) {
            toast(activity, "لا يوجد تطبيق صور على الهاتف.")
        }
    }

    /** Reads a picked image uri and downscales it (power-of-two) so huge photos don't OOM. */
    private fun readBitmap(activity: Activity, uri: Uri): Bitmap? = try {
        // The first pass reads only the dimensions. A second stream is opened for the real decode
        // because the first one has been consumed.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // If the bounds could not be read, the sizes stay negative, the loop never runs, and the
        // image is decoded at full size.
        val big = maxOf(bounds.outWidth, bounds.outHeight)
        // Example: a 4000×3000 image gives 4000 → 2000 → 1000. The sample size ends at 4, and the
        // decode is about 1000×750.
        while (big / sample > MAX_PICK_SIDE) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        // The decoded bitmap, or null if no stream could be opened, becomes the function's result.
        activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
    } catch (_: Throwable) { null }

    /** Lets the user pick a dua card to export (off the main thread) and use it as the post image. */
    private fun pickCard(activity: Activity) {
        try {
            val repo = ContentRepository(activity)
            val all = mutableListOf<Dikr>()
            for (cat in listOf("morning", "evening", "general", "jami", "quran_duas", "daily")) {
                // Each category is loaded on its own, so one that fails is skipped without losing
                // the others.
                try { all += repo.itemsIn(cat) } catch (_: Throwable) {}
            }
            // `distinctBy` keeps the first item with a given text, and at most 24 items are
            // offered.
            val uniq = all.distinctBy { it.text }.take(24)
            if (uniq.isEmpty()) { toast(activity, "لا توجد كروت متاحة الآن."); return }
            // Labels are flattened to one line and cut to 48 characters. Their order matches
            // `uniq`, so `which` indexes straight into it.
            val labels = uniq.map { it.text.replace("\n", " ").take(48) }.toTypedArray()
            MaterialAlertDialogBuilder(activity)
                .setTitle("اختر كارت")
                .setItems(labels) { _, which ->
                    val d = uniq[which]
                    // Rendering happens on a worker thread. The fields and views are changed only
                    // on the UI thread afterwards.
                    Thread {
                        val b = try {
                            CardExport.renderBitmap(activity, d, SettingsStore(activity).cardStyle())
                        } catch (_: Throwable) { null }
                        activity.runOnUiThread {
                            // A rendered card replaces any picked photo.
                            if (b != null) { card = b; photo = null; paint() }
                            else toast(activity, "تعذّر تجهيز الكارت، أعد المحاولة.")
                        }
                    }.start()
                }
                .setNegativeButton("إلغاء", null)
                .show()
        } catch (_: Throwable) { /* defensive: never crash the button */ }
    }

    private fun toast(activity: Activity, msg: String) {
        // A failure to show the toast is ignored.
        try { Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show() } catch (_: Throwable) {}
    }

    /**
     * Truncates toward zero. For example, 14dp at density 2.75 is 38.5, which gives 38 pixels.
     */
    private fun dp(d: Float, v: Float): Int = (v * d).toInt()
}
