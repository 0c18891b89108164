/*
 * Shows the remote configuration as indented JSON in an editable monospace field, right to left
 * around it, and publishes the edited text back. onCreate builds the screen in code with the
 * editor and save button disabled, then reads the config on a background thread; only a successful
 * read enables them. Saving goes through confirmSave, which checks the text, asks for
 * confirmation, then publishes on a background thread and reports the reply in the status line.
 * Devices without the activation close at once.
 */
package com.elmetia.app.ui

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.elmetia.app.data.Activation
import com.elmetia.app.remote.OwnerPublish
import com.elmetia.app.remote.RemoteValidators
import com.elmetia.app.util.Arabic
import org.json.JSONObject

/**
 * إعدادات التطبيق عن بُعد: the remote app config (share link, brand line, follow links, support,
 * tones, defaults…) as JSON, read with OwnerPublish.getConfig and saved with setConfig once
 * RemoteValidators.config accepts it. Only with the "all" activation.
 */
class ConfigAdminActivity : AppCompatActivity() {

    private lateinit var editor: EditText
    private lateinit var status: TextView

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Arabic.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        applyAppFont()
        super.onCreate(savedInstanceState)
        // Finishes before any view is built, so without the activation nothing is shown or read.
        if (!Activation.has(this, "all")) { finish(); return }
        title = "إعدادات التطبيق عن بُعد"
        val d = resources.displayMetrics.density
        val tv = TypedValue()
        theme.resolveAttribute(com.google.android.material.R.attr.colorOnSurface, tv, true)
        val ink = tv.data

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding((18 * d).toInt(), (16 * d).toInt(), (18 * d).toInt(), (20 * d).toInt())
        }
        root.addView(TextView(this).apply {
            text = "إعدادات التطبيق عن بُعد"; textSize = 22f; setTextColor(ink)
            setTypeface(typeface, Typeface.BOLD)
        })
        status = TextView(this).apply { text = "جاري التحميل…"; textSize = 15f; setTextColor(ink) }
        root.addView(status)
        // Starts disabled and is only enabled after a successful read, so an empty field can never
        // be published over the live config.
        editor = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            gravity = Gravity.TOP or Gravity.START
            // JSON reads left to right even inside the right-to-left layout.
            textDirection = View.TEXT_DIRECTION_LTR
            typeface = Typeface.MONOSPACE
            textSize = 13f
            minLines = 12
            isEnabled = false
        }
        val save = GlassButton(this).apply { text = "حفظ ونشر"; isEnabled = false }
        save.setOnClickListener { confirmSave(save) }
        // Height 0 with weight 1 lets the scrolled editor take the leftover space, keeping the
        // save button at the bottom.
        root.addView(ScrollView(this).apply { addView(editor) }, LinearLayout.LayoutParams(-1, 0, 1f))
        root.addView(save, LinearLayout.LayoutParams(-1, -2))
        setContentView(root)
        applyChosenFont(root)

        Thread {
            val cfg = OwnerPublish.getConfig()
            runOnUiThread {
                // On a failed read the editor and save button stay disabled.
                if (cfg == null) { status.text = "تعذّرت قراءة الإعدادات. تأكد أن الجهاز مربوط للنشر."; return@runOnUiThread }
                // Indented by two spaces per level so it can be edited by hand.
                editor.setText(cfg.toString(2))
                editor.isEnabled = true; save.isEnabled = true
                status.text = "عدّل ثم اضغط «حفظ ونشر»."
            }
        }.start()
    }

    private fun confirmSave(save: GlassButton) {
        val text = editor.text.toString()
        // The text must both parse as a JSONObject and pass RemoteValidators.config; the parsed
        // object, not the validator's result, is what gets published.
        val cfg = runCatching { JSONObject(text) }.getOrNull()
        if (cfg == null || RemoteValidators.config(text) == null) {
            status.text = "مرفوض: تأكد من صيغة JSON ومن القيم."
            return
        }
        AlertDialog.Builder(this)
            .setTitle("نشر الإعدادات لكل المستخدمين؟")
            .setPositiveButton("نعم") { _, _ ->
                save.isEnabled = false
                status.text = "جارٍ الحفظ..."
                Thread {
                    val r = OwnerPublish.setConfig(cfg)
                    runOnUiThread {
                        save.isEnabled = true
                        status.text = if (r.ok) "تم الحفظ. تصل الهواتف عند الفحص القادم." else "تعذّر الحفظ: ${r.detail}"
                    }
                }.start()
            }
            .setNegativeButton("إلغاء", null).show()
    }
}
