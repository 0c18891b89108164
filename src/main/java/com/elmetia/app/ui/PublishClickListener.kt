/*
 * Click listener that keeps the name, host and port fields, the status text and a context, and
 * forwards them with the clicked view to RemoteSettingsUi.onPublishClick.
 */
package com.elmetia.app.ui

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView

class PublishClickListener(
    private val nameField: EditText,
    private val hostField: EditText,
    private val statusView: TextView,
    private val portField: EditText,
    private val context: Context
) : View.OnClickListener {
    override fun onClick(view: View) {
        RemoteSettingsUi.onPublishClick(nameField, hostField, statusView, portField, context, view)
    }
}
