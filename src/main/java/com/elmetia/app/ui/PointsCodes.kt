/*
 * Builds three point-code dialogs on top of an Activity: redeeming a received code, creating a new
 * code that is paid for from the balance, and looking up a person by code before handing off to
 * TransferPoints.sendTo. Each flow reads its input from EditTexts made by field. It runs the
 * PointsApi call on a plain background Thread and returns to the UI thread with runOnUiThread
 * before touching views or showing toasts. Any failure, including an exception from the call,
 * which becomes a null reply, goes through errText to pick a message. The onDone callback runs
 * only after a successful reply.
 */
package com.elmetia.app.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Typeface
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.elmetia.app.remote.PointsApi
import com.elmetia.app.remote.UsersApi
import com.elmetia.app.util.Num
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * حوارات «كود النقاط»:
 *  - إضافة نقاط بكود مُستلَم.
 *  - إنشاء كود نقاط → يخصم من المُنشئ عند الإنشاء.
 *  - تبعت لمين بالكود → يستعلم عن صاحب الكود ثم يفتح شاشة الإرسال.
 */
object PointsCodes {

    /** رسالة الخطأ بالعربي من ردّ الخادم. */
    private fun errText(activity: Activity, r: UsersApi.Reply?): String {
        // A null reply means the call threw or returned nothing, so there is no JSON to inspect
        // and a fixed connection message is returned.
        if (r == null) return "\u062a\u0639\u0630\u0651\u0631 \u0627\u0644\u0648\u0635\u0648\u0644 \u0625\u0644\u0649 \u0627\u0644\u0633\u064a\u0631\u0641\u0631 \u0627\u0644\u0622\u0646. \u0623\u0639\u062f \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629."
        // Missing JSON and a missing error key both give an empty code, which falls through to the
        // else branch.
        val code = r.json?.optString("error", "")?.trim() ?: ""
        // msg can be null after UsersApi.clean; the branches below that use ?: then fall back to
        // their fixed text, while the other branches ignore msg entirely.
        val msg = UsersApi.clean(r.json?.optString("message", ""))
        // Codes with a fixed meaning always show the local text; only limit, amount, min, points,
        // value and unrecognised codes let the server's message take precedence.
        return when (code) {
            "code_bad" -> "\u0627\u0644\u0643\u0648\u062f \u063a\u064a\u0631 \u0635\u062d\u064a\u062d. \u062a\u062d\u0642\u0651\u0642 \u0645\u0646\u0647 \u0648\u0623\u0639\u062f \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629."
            "code_exp" -> "\u0627\u0646\u062a\u0647\u062a \u0635\u0644\u0627\u062d\u064a\u0629 \u0647\u0630\u0627 \u0627\u0644\u0643\u0648\u062f."
            "code_off" -> "\u0647\u0630\u0627 \u0627\u0644\u0643\u0648\u062f \u0645\u062a\u0648\u0642\u0641."
            "friends" -> "\u0627\u0644\u062a\u062d\u0648\u064a\u0644 \u0644\u0644\u0623\u0635\u062f\u0642\u0627\u0621 \u0641\u0642\u0637 \u0627\u0644\u0622\u0646."
            "blocked" -> "\u0627\u0644\u062a\u062d\u0648\u064a\u0644 \u0644\u0647\u0630\u0627 \u0627\u0644\u0634\u062e\u0635 \u063a\u064a\u0631 \u0645\u062a\u0627\u062d."
            "code_full" -> "\u0627\u0633\u062a\u064f\u062e\u062f\u0645 \u0647\u0630\u0627 \u0627\u0644\u0643\u0648\u062f \u0628\u0627\u0644\u0643\u0627\u0645\u0644."
            "code_used" -> "\u0644\u0642\u062f \u0627\u0633\u062a\u0639\u0645\u0644\u062a \u0647\u0630\u0627 \u0627\u0644\u0643\u0648\u062f \u0633\u0627\u0628\u0642\u064b\u0627."
            "self" -> "\u0647\u0630\u0627 \u0627\u0644\u0643\u0648\u062f \u062e\u0627\u0635\u062a\u0643."
            // رسالة الخادم إن وُجدت، وإلا رسالة ثابتة لكل حالة.
            "limit" -> msg
                ?: "\u0648\u0635\u0644\u062a \u0644\u062d\u062f \u0625\u0646\u0634\u0627\u0621 \u0627\u0644\u0623\u0643\u0648\u0627\u062f \u0627\u0644\u064a\u0648\u0645."
            "amount" -> msg
                ?: "\u0627\u0644\u0645\u0628\u0644\u063a \u063a\u064a\u0631 \u0635\u062d\u064a\u062d."
            "min" -> msg
                ?: "\u0623\u0642\u0644 \u0645\u0628\u0644\u063a \u0665 \u0646\u0642\u0637."
            "points" -> msg
                ?: "\u0646\u0642\u0627\u0637\u0643 \u063a\u064a\u0631 \u0643\u0627\u0641\u064a\u0629."
            "value" -> msg
                ?: "\u0627\u0644\u0642\u064a\u0645\u0629 \u063a\u064a\u0631 \u0635\u062d\u064a\u062d\u0629."
            "notfound" -> "\u0627\u0644\u0643\u0648\u062f \u063a\u064a\u0631 \u0635\u062d\u064a\u062d. \u062a\u062d\u0642\u0651\u0642 \u0645\u0646\u0647 \u0648\u0623\u0639\u062f \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629."
            "server" -> "\u062d\u062f\u062b\u062a \u0645\u0634\u0643\u0644\u0629 \u0639\u0646\u062f\u0646\u0627. \u0623\u0639\u062f \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629 \u0628\u0639\u062f \u0642\u0644\u064a\u0644."
            else -> msg ?: "\u062a\u0639\u0630\u0651\u0631 \u0627\u0644\u0625\u0643\u0645\u0627\u0644. \u0623\u0639\u062f \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629."
        }
    }

    /**
     * Builds a bare input. Numeric fields take digits only, with no signed flag and so no minus
     * sign, and are capped at 5 characters, so toIntOrNull on them never exceeds 99999. Text
     * fields are capped at 16 characters.
     */
    private fun field(activity: Activity, hint: String, numeric: Boolean): EditText =
        EditText(activity).apply {
            this.hint = hint
            textSize = 15f
            inputType =
                if (numeric) InputType.TYPE_CLASS_NUMBER
                else InputType.TYPE_CLASS_TEXT
            filters = arrayOf(
                InputFilter.LengthFilter(if (numeric) 5 else 16),
            )
        }

    /** صندوق الكود + زر نسخ. */
    private fun copyBox(activity: Activity, code: String): LinearLayout =
        LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            // Padding is given in dp and converted with the screen density; for example, 16 dp at
            // density 2.0 becomes 32 px.
            val density = activity.resources.displayMetrics.density
            val p = (16 * density).toInt()
            setPadding(p, (8 * density).toInt(), p, 0)
            addView(
                TextView(activity).apply {
                    text = code
                    textSize = 20f
                    typeface = Typeface.DEFAULT_BOLD
                    gravity = Gravity.CENTER
                    // Width 0 with weight 1 and WRAP_CONTENT height lets the code take all the
                    // width left over after the copy label.
                    layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                    // Selectable text lets the user copy the code by hand as well as with the
                    // button.
                    setTextIsSelectable(true)
                },
            )
            addView(
                TextView(activity).apply {
                    text = "\u0646\u0633\u062e"
                    textSize = 15f
                    // The copy label takes its colour from Ink.accent so it reads as tappable.
                    setTextColor(Ink.accent(activity))
                    val d = activity.resources.displayMetrics.density
                    val pp = (4 * d).toInt()
                    setPadding((12 * d).toInt(), pp, 0, pp)
                    // On tap the code goes to the primary clipboard and a short toast confirms it;
                    // any exception is swallowed, so a failed copy shows nothing.
                    setOnClickListener {
                        try {
                            val cm = activity.getSystemService(
                                Activity.CLIPBOARD_SERVICE
                            ) as ClipboardManager
                            cm.setPrimaryClip(ClipData.newPlainText("code", code))
                            Toast.makeText(
                                activity,
                                "\u0627\u0644\u0643\u0648\u062f \u0627\u062a\u0646\u0633\u062e.",
                                Toast.LENGTH_SHORT,
                            ).show()
                        } catch (_: Throwable) {
                        }
                    }
                },
            )
        }

    /** إضافة نقاط بكود مُستلَم. */
    fun redeem(activity: Activity, onDone: () -> Unit = {}) {
        // Plain text input, not numeric, because the code is typed as free text.
        val input = field(activity, "\u0627\u0643\u062a\u0628 \u0627\u0644\u0643\u0648\u062f \u0647\u0646\u0627", false)
        MaterialAlertDialogBuilder(activity)
            .setTitle("\u0625\u0636\u0627\u0641\u0629 \u0646\u0642\u0627\u0637 \u0628\u0643\u0648\u062f")
            .setView(input)
            .setPositiveButton("\u062e\u0630 \u0627\u0644\u0646\u0642\u0637") { _, _ ->
                val code = input.text.toString().trim()
                // Blank input returns early with no request sent; the dialog still closes, because
                // AlertDialog buttons dismiss it by default.
                if (code.isEmpty()) return@setPositiveButton
                // The network call runs off the main thread, and its result is applied back on the
                // UI thread below.
                Thread {
                    // Any throwable is folded into a null reply, so errText reports it as a
                    // connection problem.
                    val r = try { PointsApi.redeem(activity, code) } catch (_: Throwable) { null }
                    activity.runOnUiThread {
                        if (r != null && r.ok) {
                            val got = r.json?.optInt("points", 0) ?: 0
                            // -1 marks a balance the server did not send, and the balance sentence
                            // is then left out of the toast.
                            val bal = r.json?.optInt("balance", -1) ?: -1
                            Toast.makeText(
                                activity,
                                "\u062e\u062f\u062a " + Num.ar(got) + " \u0646\u0642\u0637\u0629."
                                    + if (bal >= 0)
                                        " \u0631\u0635\u064a\u062f\u0643 \u0623\u0635\u0628\u062d " + Num.ar(bal) + "."
                                    else "",
                                Toast.LENGTH_LONG,
                            ).show()
                            // onDone runs on the UI thread, and only after a successful redeem.
                            onDone()
                        } else {
                            // Failures, including replies with ok false, show errText's message
                            // and skip onDone.
                            Toast.makeText(
                                activity, errText(activity, r), Toast.LENGTH_LONG,
                            ).show()
                        }
                    }
                }.start()
            }
            .setNegativeButton("\u0625\u0644\u063a\u0627\u0621", null)
            .show()
    }

    /** إنشاء كود نقاط (يُخصم من الرصيد عند الإنشاء). */
    fun create(activity: Activity, available: Int, onDone: () -> Unit = {}) {
        // Both amount and uses are numeric fields, so each holds at most 5 digits.
        val amt = field(activity, "\u0643\u0645 \u0646\u0642\u0637\u0629 \u0641\u064a \u0627\u0644\u0643\u0648\u062f\u061f (\u0665 \u0639\u0644\u0649 \u0627\u0644\u0623\u0642\u0644)", true)
        val uses = field(activity, "\u064a\u064f\u0624\u062e\u0630 \u0643\u0645 \u0645\u0631\u0629\u061f (\u0661 \u0623\u0648 \u0623\u0643\u062b\u0631)", true)
        // Both fields are stacked in one vertical layout with 20 dp side padding, because the
        // dialog takes a single view.
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            val density = activity.resources.displayMetrics.density
            val p = (20 * density).toInt()
            setPadding(p, (8 * density).toInt(), p, 0)
            addView(amt)
            addView(uses)
        }
        MaterialAlertDialogBuilder(activity)
            .setTitle("\u0625\u0646\u0634\u0627\u0621 \u0643\u0648\u062f \u0646\u0642\u0627\u0637")
            .setMessage("\u062a\u064f\u062e\u0635\u0645 \u0627\u0644\u0646\u0642\u0627\u0637 \u0645\u0646 \u0631\u0635\u064a\u062f\u0643 \u0648\u0642\u062a \u0625\u0646\u0634\u0627\u0621 \u0627\u0644\u0643\u0648\u062f\u060c \u0648\u0645\u0627 \u0644\u0627 \u064a\u064f\u0633\u062a\u062e\u062f\u0645 \u064a\u0639\u0648\u062f \u0625\u0644\u064a\u0643 \u0639\u0646\u062f \u0627\u0646\u062a\u0647\u0627\u0621 \u0627\u0644\u0643\u0648\u062f.")
            .setView(box)
            .setPositiveButton("\u0623\u0646\u0634\u0626") { _, _ ->
                val a = amt.text.toString().trim().toIntOrNull() ?: 0
                // An empty or unparsable uses field defaults to 1, while an empty amount becomes 0
                // and is rejected below.
                val u = uses.text.toString().trim().toIntOrNull() ?: 1
                // Amount must be at least 5 before any request is sent; for example, an amount of
                // 4 stops here with a toast, and the create dialog has already closed.
                if (a < 5) {
                    Toast.makeText(activity, "\u0627\u0644\u062d\u062f \u0627\u0644\u0623\u062f\u0646\u0649 \u0665 \u0646\u0642\u0627\u0637 \u0641\u064a \u0627\u0644\u0643\u0648\u062f.", Toast.LENGTH_LONG).show()
                    return@setPositiveButton
                }
                // Since the field accepts digits only, this catches an explicit 0 such as "0" or
                // "00".
                if (u < 1) {
                    Toast.makeText(activity, "\u0627\u0644\u0643\u0648\u062f \u0644\u0627\u0632\u0645 \u064a\u062a\u0627\u062e\u062f \u0645\u0631\u0629 \u0648\u0627\u062d\u062f\u0629 \u0639\u0644\u0649 \u0627\u0644\u0623\u0642\u0644.", Toast.LENGTH_LONG).show()
                    return@setPositiveButton
                }
                Thread {
                    // Amount and uses are sent separately; the code and the charge come back in
                    // the reply.
                    val r = try { PointsApi.create(activity, a, u) } catch (_: Throwable) { null }
                    activity.runOnUiThread {
                        if (r != null && r.ok) {
                            val code = r.json?.optString("code", "") ?: ""
                            // When cost is absent, the charge shown falls back to amount times
                            // uses; for example, 10 points with 3 uses shows 30.
                            val cost = r.json?.optInt("cost", a * u) ?: (a * u)
                            val bal = r.json?.optInt("balance", -1) ?: -1
                            // The result view stacks the new code with its copy button above a
                            // line stating the charge and, when known, the new balance.
                            val showCode = LinearLayout(activity).apply {
                                orientation = LinearLayout.VERTICAL
                                addView(copyBox(activity, code))
                                addView(TextView(activity).apply {
                                    text = "\u0627\u062a\u062e\u0635\u0645 " + Num.ar(cost) +
                                        " \u0646\u0642\u0637\u0629." + if (bal >= 0)
                                        " \u0631\u0635\u064a\u062f\u0643 \u0623\u0635\u0628\u062d " + Num.ar(bal) + "."
                                    else ""
                                    textSize = 14f
                                    val density = activity.resources.displayMetrics.density
                                    val pp = (10 * density).toInt()
                                    setPadding((20 * density).toInt(), pp,
                                        (20 * density).toInt(), 0)
                                })
                            }
                            // A second dialog is opened for the result because the create dialog
                            // was already dismissed by its button.
                            if (!activity.isFinishing && !activity.isDestroyed) {
                                MaterialAlertDialogBuilder(activity)
                                    .setTitle("\u0627\u0644\u0643\u0648\u062f \u062c\u0627\u0647\u0632")
                                    .setView(showCode)
                                    .setPositiveButton("\u062a\u0645\u0627\u0645", null)
                                    .show()
                            }
                            // onDone is called right after the result dialog is shown, not when it
                            // is dismissed.
                            onDone()
                        } else {
                            Toast.makeText(
                                activity, errText(activity, r), Toast.LENGTH_LONG,
                            ).show()
                        }
                    }
                }.start()
            }
            .setNegativeButton("\u0625\u0644\u063a\u0627\u0621", null)
            .show()
    }

    /** تبعت لمين بالكود: تستعلم الكود أولاً ثم تفتح شاشة الإرسال العادية. */
    fun sendByCode(activity: Activity, available: Int, onDone: () -> Unit = {}) {
        // Takes another person's code as free text of up to 16 characters.
        val input = field(activity, "\u0627\u0643\u062a\u0628 \u0643\u0648\u062f \u0627\u0644\u0634\u062e\u0635", false)
        MaterialAlertDialogBuilder(activity)
            .setTitle("\u062a\u0628\u0639\u062a \u0644\u0645\u064a\u0646\u061f \u0628\u0627\u0644\u0643\u0648\u062f")
            .setView(input)
            .setPositiveButton("\u0627\u0644\u062a\u0627\u0644\u064a") { _, _ ->
                val code = input.text.toString().trim()
                if (code.isEmpty()) return@setPositiveButton
                Thread {
                    val r = try { PointsApi.lookup(activity, code) } catch (_: Throwable) { null }
                    activity.runOnUiThread {
                        if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                        // pub is read before the checks, so an ok reply without a pub also counts
                        // as a failure.
                        val pub = r?.json?.optString("pub", "")?.trim() ?: ""
                        // For an ok reply with no pub, errText sees a non-null reply and maps
                        // whatever error code it carries, or none.
                        if (r == null || !r.ok || pub.isEmpty()) {
                            Toast.makeText(
                                activity, errText(activity, r), Toast.LENGTH_LONG,
                            ).show()
                            // Returning from the runOnUiThread lambda skips the hand-off to the
                            // send screen.
                            return@runOnUiThread
                        }
                        // When clean yields null, the label becomes a fixed text.
                        val label = UsersApi.clean(r.json?.optString("name", ""))
                            ?: "\u0635\u0627\u062d\u0628 \u0627\u0644\u0643\u0648\u062f"
                        // available, the looked-up pub, the label and onDone are passed through
                        // unchanged, so when onDone fires depends on TransferPoints.sendTo.
                        TransferPoints.sendTo(activity, available, pub, label, onDone)
                    }
                }.start()
            }
            .setNegativeButton("\u0625\u0644\u063a\u0627\u0621", null)
            .show()
    }
}
