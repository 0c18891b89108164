/*
 * The Fajr list: the people to call so that they wake for Fajr. A switch turns the list on, each
 * row calls or removes its person, and the fields at the bottom add one. Built in code, right to
 * left; every change is saved through FajrContacts and the rows are rebuilt.
 */
package com.elmetia.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.elmetia.app.util.Arabic
import com.google.android.material.materialswitch.MaterialSwitch

class FajrCallActivity : AppCompatActivity() {

    /**
     * Wraps the base context with Arabic.wrap before the activity uses it for resources.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Arabic.wrap(newBase))
    }

    /**
     * Holds the contact rows; fill empties and refills it after every change.
     */
    private lateinit var box: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        applyAppFont(this)
        super.onCreate(savedInstanceState)
        title = "قائمة الفجر"
        val pad = (16 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(pad, pad, pad, pad)
        }
        root.addView(TextView(this).apply {
            text = "أضف من تحب أن توقظهم لصلاة الفجر، وبعد الفجر يذكّرك التطبيق بالاتصال بهم."
            textSize = 14f
        })
        root.addView(MaterialSwitch(this).apply {
            text = "تفعيل قائمة الفجر"
            // The stored state is set before the listener is attached, so showing it does not
            // write it back; each later toggle saves at once.
            isChecked = FajrContacts.enabled(this@FajrCallActivity)
            setOnCheckedChangeListener { _, on -> FajrContacts.setEnabled(this@FajrCallActivity, on) }
        })
        box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(box)
        val name = EditText(this).apply { hint = "الاسم" }
        val phone = EditText(this).apply { hint = "رقم الهاتف"; inputType = InputType.TYPE_CLASS_PHONE }
        root.addView(name)
        root.addView(phone)
        root.addView(GlassButton(this).apply {
            text = "إضافة"
            // Adds whatever the two fields hold, clears them, and rebuilds the rows so the new
            // entry appears.
            setOnClickListener {
                FajrContacts.add(this@FajrCallActivity, name.text.toString(), phone.text.toString())
                name.setText(""); phone.setText("")
                fill()
            }
        })
        // The whole column scrolls, so a long list keeps the add fields reachable.
        setContentView(ScrollView(this).apply { addView(root) })
        root.applyChosenFont()
        fill()
    }

    /**
     * Rebuilds from FajrContacts.list each time; removing all views first keeps rows from piling
     * up on repeated calls.
     */
    private fun fill() {
        box.removeAllViews()
        val people = FajrContacts.list(this)
        // An empty list shows one line in place of rows.
        if (people.isEmpty()) box.addView(TextView(this).apply { text = "القائمة فارغة." })
        people.forEach { p ->
            box.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(TextView(context).apply {
                    text = "${p.name}\n${p.phone}"
                    textSize = 15f
                    // Width 0 with weight 1 lets the name take the space the two buttons leave.
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                })
                addView(GlassButton(context).apply {
                    text = "اتصال"
                    setOnClickListener {
                        // ACTION_DIAL opens the dialer with the number filled in and leaves
                        // placing the call to the user; runCatching drops the failure when no app
                        // handles it.
                        runCatching { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + p.phone))) }
                    }
                })
                addView(GlassButton(context).apply {
                    text = "حذف"
                    // Removal is keyed by the phone number, then the rows are rebuilt.
                    setOnClickListener { FajrContacts.remove(this@FajrCallActivity, p.phone); fill() }
                })
            })
        }
    }
}
