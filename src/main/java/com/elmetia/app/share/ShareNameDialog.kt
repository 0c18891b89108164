/*
 * Asks for the sharer's name that the card shows ("مشاركة: name") before a card is shared or
 * saved. The field starts with the stored name; the action button stores what was typed (cleaned
 * and capped by SettingsStore.shareName, an empty field means no name) and then runs onDone.
 * Cancel runs nothing. With a dhikr given, a small live preview shows the card with the name.
 */
package com.elmetia.app.share

import android.app.Activity
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import com.elmetia.app.card.NameColors
import com.elmetia.app.data.Dikr
import com.elmetia.app.data.SettingsStore
import com.elmetia.app.ui.CardPreviewView
import com.google.android.material.dialog.MaterialAlertDialogBuilder

object ShareNameDialog {

    fun show(activity: Activity, onDone: () -> Unit, actionLabel: String = "مشاركة", d: Dikr? = null) {
        val store = SettingsStore(activity)
        val dp = activity.resources.displayMetrics.density
        val field = EditText(activity).apply {
            hint = "اسمك (اختياري)"
            setSingleLine(true)
            filters = arrayOf(InputFilter.LengthFilter(NameColors.MAX_LEN))
            setText(store.shareName)
        }
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((20 * dp).toInt(), (8 * dp).toInt(), (20 * dp).toInt(), 0)
            addView(field)
        }
        if (d != null) {
            val style = store.cardStyle()
            val preview = CardPreviewView(activity).apply {
                this.style = style; sizeKey = style.sizeKey; dikr = d
            }
            box.addView(preview, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (240 * dp).toInt()).apply {
                    topMargin = (8 * dp).toInt(); gravity = Gravity.CENTER_HORIZONTAL })
            field.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) = Unit
                override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) = Unit
                override fun afterTextChanged(s: Editable?) {
                    preview.style = style.copy(shareName = s?.toString().orEmpty()); preview.invalidate()
                }
            })
        }
        MaterialAlertDialogBuilder(activity)
            .setTitle("اسمك على البطاقة")
            .setView(box)
            .setPositiveButton(actionLabel) { _, _ ->
                store.shareName = field.text?.toString().orEmpty()
                onDone()
            }
            .setNegativeButton("إلغاء", null)
            .show()
    }
}
