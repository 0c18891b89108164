/*
 * Runnable that holds a publish outcome together with the button, form fields, switch, status text
 * and the two layouts. When run() is called, it hands all of them unchanged to
 * RemoteSettingsUi.runPublishResult. Capturing everything up front lets the outcome be queued and
 * applied later.
 */
package com.elmetia.app.ui

import android.content.Context
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.elmetia.app.remote.OwnerPublish
import com.google.android.material.materialswitch.MaterialSwitch

class PublishResultRunnable(
    private val button: GlassButton,
    private val result: OwnerPublish.Result,
    private val label: String,
    private val context: Context,
    private val value: String,
    private val enabled: Boolean,
    private val nameField: EditText,
    private val hostField: EditText,
    private val portField: EditText,
    private val keyField: EditText,
    private val toggle: MaterialSwitch,
    private val statusView: TextView,
    private val fieldsLayout: LinearLayout,
    private val actionsLayout: LinearLayout
) : Runnable {
    override fun run() {
        // The argument order must match runPublishResult's parameters exactly; several neighbours
        // share a type, so a swapped pair would still compile.
        RemoteSettingsUi.runPublishResult(
            button, result, label, context, value, enabled,
            nameField, hostField, portField, keyField, toggle,
            statusView, fieldsLayout, actionsLayout
        )
    }
}
