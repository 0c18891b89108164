/*
 * Edits the public profile: name (starting from the pe_name extra), bio, age, whether the age
 * shows, and a photo from the gallery sent as a JPEG data URL. The values are kept locally
 * through UsersApi.saveLocalProfile and sent with UsersApi.profileSet on a background thread.
 */
package com.elmetia.app.ui

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.elmetia.app.remote.UsersApi

class ProfileEditActivity : AppCompatActivity() {

    /**
     * Stays null until a gallery image decodes; then holds the JPEG data URL, which the save
     * button passes to profileSet unchanged.
     */
    private var photo: String? = null
    /**
     * Assigned in onCreate, which runs before any onActivityResult call can reach it.
     */
    private lateinit var preview: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any failure while applying the app font is ignored, and the screen is built anyway.
        try { applyAppFont(this) } catch (_: Throwable) {}
        val d = resources.displayMetrics.density
        // Converts dp to whole pixels by truncation, e.g. at density 2.75, dp(22f) is 60.5 and
        // becomes 60.
        fun dp(v: Float) = (v * d).toInt()
        val local = UsersApi.localProfile(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(dp(20f), dp(22f), dp(20f), dp(28f))
        }
        root.addView(TextView(this).apply { text = "تعديل الملف الشخصي"; textSize = 22f })
        // Each call adds its field to root at once, so the on-screen order is the order of these
        // calls.
        fun field(hint: String, value: String, max: Int, type: Int = InputType.TYPE_CLASS_TEXT) = EditText(this).apply {
            this.hint = hint; setText(value); inputType = type
            filters = arrayOf(InputFilter.LengthFilter(max)); root.addView(this)
        }
        // A non-blank pe_name extra wins over the saved name; input is capped at 40 characters.
        val name = field("الاسم", intent.getStringExtra("pe_name")?.takeIf { it.isNotBlank() }
            ?: local.optString("name"), 40)
        val bio = field("نبذة عنك", local.optString("bio"), 200,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        // A saved age of 0 or a missing one shows an empty box, and the field takes at most three
        // digits.
        val age = field("السن", local.optInt("age").takeIf { it > 0 }?.toString() ?: "", 3, InputType.TYPE_CLASS_NUMBER)
        val showAge = CheckBox(this).apply { text = "أظهر سني في ملفي"; isChecked = local.optBoolean("show_age") }
        root.addView(showAge)
        preview = ImageView(this).apply { visibility = View.GONE; scaleType = ImageView.ScaleType.CENTER_CROP }
        root.addView(preview, LinearLayout.LayoutParams(dp(96f), dp(96f)))
        fun button(label: String, run: () -> Unit) = root.addView(GlassButton(this).apply {
            text = label; minHeight = dp(48f); setOnClickListener { run() }
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10f) })
        button("صورة من المعرض") {
            runCatching {
                // Any exception from starting the chooser is dropped, so the tap then does
                // nothing.
                startActivityForResult(Intent.createChooser(Intent(Intent.ACTION_GET_CONTENT)
                    .setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), "اختار صورة"), REQ_PHOTO)
            }
        }
        button("حفظ") {
            val n = name.text.toString().trim(); val b = bio.text.toString().trim()
            // A blank or non-numeric age is saved as 0.
            val a = age.text.toString().toIntOrNull() ?: 0; val s = showAge.isChecked
            // Saved locally before the upload, so the edits are kept even when the server call
            // fails.
            UsersApi.saveLocalProfile(this, n, b, a, s)
            Thread {
                // An empty name is sent as null. A thrown exception leaves r null, which falls
                // through to the generic failure toast.
                val r = runCatching { UsersApi.profileSet(this, n.ifEmpty { null }, b, a, s, photo) }.getOrNull()
                runOnUiThread {
                    // Success shows the fixed text; otherwise the server's message is shown, or
                    // the retry text when there is no result.
                    Toast.makeText(this, if (r?.ok == true) "اتحفظ ملفك." else r?.message ?: "تعذّر الحفظ الآن، أعد المحاولة.",
                        Toast.LENGTH_SHORT).show()
                    // The screen closes only on success, so after a failure the user can press
                    // save again.
                    if (r?.ok == true) finish()
                }
            }.start()
        }
        setContentView(ScrollView(this).apply { addView(root) })
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and other request codes leave photo and the preview untouched.
        if (requestCode != REQ_PHOTO || resultCode != Activity.RESULT_OK) return
        val bmp = runCatching {
            // The bare return leaves onActivityResult when the result has no URI. An unreadable
            // stream or an undecodable image yields null, and the method also returns.
            contentResolver.openInputStream(data?.data ?: return)?.use { BitmapFactory.decodeStream(it) }
        }.getOrNull() ?: return
        // A later pick replaces the earlier photo; the preview shows the decoded bitmap itself.
        photo = ImagePrep.dataUrl(bmp)
        preview.setImageBitmap(bmp); preview.visibility = View.VISIBLE
    }

    companion object { private const val REQ_PHOTO = 4912 }
}
