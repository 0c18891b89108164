/*
 * Runs a chain of dialogs for sending points: recipient, then amount, then confirmation, then a
 * network send. Each dialog's button or list callback calls the next step, passing along the
 * balance, recipient ID, display name and the `onDone` callback. Network calls run on plain
 * background threads and report back through `runOnUiThread`, so every dialog and toast is built
 * on the UI thread. Cancelling any dialog ends the flow with nothing sent.
 */
package com.elmetia.app.ui

import android.app.Activity
import android.text.InputFilter
import android.text.InputType
import android.widget.EditText
import android.widget.Toast
import com.elmetia.app.remote.RemoteContent
import com.elmetia.app.remote.UsersApi
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Transfer points to another player. A transfer can't be undone.
 *
 * The recipient picker depends on the remote `transferTo` setting:
 *  - anything other than "friends": the picker offers typing a player's ID, then your friends.
 *  - "friends": the picker lists your friends only.
 * The amount is chosen from presets or entered by hand, confirmed, then sent through [UsersApi.pointsSend].
 */
object TransferPoints {
    /** Minimum amount that can be sent at once. */
    const val MIN_AMOUNT = 5

    /**
     * `open` checks only for "id" and "friends", so this default and any other unknown value lead
     * to the general picker.
     */
    private const val MODE_ANY = "any"

    /** `true` unless the remote config limits transfers to friends. */
    private fun anyMode(): Boolean =
        runCatching { RemoteContent.config?.transferTo != "friends" }.getOrDefault(true)

    /**
     * Open the transfer flow. With [mode] "id" it goes straight to the ID prompt; otherwise it fetches
     * the friends list and shows the friends-only picker ("friends") or the general picker.
     * [onDone] runs on the UI thread after a successful transfer (so the caller can refresh its balance).
     */
    fun open(activity: Activity, available: Int, mode: String = MODE_ANY, onDone: () -> Unit = {}) {
        // The ID prompt needs no friends list, so this path skips the background fetch.
        if (mode == "id") { askId(activity, available, onDone); return }
        Thread {
            // Any exception from the friends call becomes null here, and both pickers treat null
            // the same as an empty list.
            val friends = runCatching { UsersApi.friends(activity) }.getOrNull()
            // The dialogs are built back on the UI thread, after the fetch has finished on the
            // worker thread.
            activity.runOnUiThread {
                if (mode == "friends") friendsOnly(activity, available, friends, onDone)
                else pickRecipient(activity, available, friends, onDone)
            }
        }.start()
    }

    /** friends-mode: pick the recipient from the friends list only. */
    private fun friendsOnly(activity: Activity, available: Int, friends: org.json.JSONArray?, onDone: () -> Unit) {
        // `names` and `ids` grow together, one entry each per accepted friend, so the index the
        // list dialog reports picks the matching ID.
        val names = ArrayList<String>(); val ids = ArrayList<String>()
        if (friends != null) for (i in 0 until friends.length()) {
            // Entries that aren't JSON objects, or whose `pub` is rejected by `UsersApi.clean`,
            // are skipped. A rejected name only falls back to a placeholder label.
            val f = friends.optJSONObject(i) ?: continue
            val id = UsersApi.clean(f.optString("pub", "")) ?: continue
            names += UsersApi.clean(f.optString("name", "")) ?: "مستخدم"; ids += id
        }
        // An empty list can come from a failed fetch, an empty friends list, or every entry being
        // skipped. In each case the flow stops at an information dialog.
        if (names.isEmpty()) {
            MaterialAlertDialogBuilder(activity)
                .setTitle("من الأصدقاء")
                .setMessage("قايمة أصدقائك فاضية الآن. تقدر تبعت بالمعرف.")
                .setPositiveButton("تمام", null).show(); return
        }
        MaterialAlertDialogBuilder(activity).setTitle("تبعت لمين؟")
            .setItems(names.toTypedArray()) { _, w -> askAmount(activity, available, ids[w], names[w], onDone) }
            .setNegativeButton("إلغاء", null).show()
    }

    /** any-mode: pick the recipient — a typed player ID first (if enabled), then your friends. */
    private fun pickRecipient(activity: Activity, available: Int, friends: org.json.JSONArray?, onDone: () -> Unit) {
        val names = ArrayList<String>(); val ids = ArrayList<String>()
        // When the config limits transfers to friends, this entry is left out, so the typed-ID
        // route is never offered.
        if (anyMode()) { names += "اكتب معرّف (ID) شخص"; ids += "" }   // empty id marks the "type an ID" entry
        if (friends != null) for (i in 0 until friends.length()) {
            val f = friends.optJSONObject(i) ?: continue
            val id = UsersApi.clean(f.optString("pub", "")) ?: continue
            names += UsersApi.clean(f.optString("name", "")) ?: "مستخدم"; ids += id
        }
        // With the ID entry present the list always has at least one item. So this message appears
        // only when transfers are limited to friends and no usable friend was found.
        if (names.isEmpty()) {
            MaterialAlertDialogBuilder(activity)
                .setTitle("تحويل نقط")
                .setMessage("تحتاج معرّف (ID) من سترسل إليه. تجده في بروفايله.")
                .setPositiveButton("تمام", null).show(); return
        }
        // Example: with the ID entry enabled and two friends, there are three rows. Row 0 has an
        // empty ID and opens `askId`; row 2 sends to the second friend.
        MaterialAlertDialogBuilder(activity).setTitle("تبعت لمين؟")
            .setItems(names.toTypedArray()) { _, w ->
                if (ids[w].isEmpty()) askId(activity, available, onDone) else askAmount(activity, available, ids[w], names[w], onDone)
            }
            .setNegativeButton("إلغاء", null).show()
    }

    /** Send straight to a known recipient — still asks how much and confirms. */
    fun sendTo(activity: Activity, available: Int, pub: String, name: String, onDone: () -> Unit) =
        askAmount(activity, available, pub, name, onDone)

    /** Prompt for a recipient's ID, then ask how much to send them. */
    private fun askId(activity: Activity, available: Int, onDone: () -> Unit) {
        // The input is capped at 40 characters.
        val input = EditText(activity).apply { hint = "معرّف (ID) الشخص"; textSize = 15f; inputType = InputType.TYPE_CLASS_TEXT; filters = arrayOf(InputFilter.LengthFilter(40)) }
        MaterialAlertDialogBuilder(activity).setTitle("تبعت لمين؟").setView(input)
            .setPositiveButton("التالي") { _, _ ->
                val id = input.text.toString().trim()
                // Blank or whitespace-only input closes the dialog without moving to the next
                // step. Only the ID is known here, so a generic label stands in for the
                // recipient's name.
                if (id.isNotEmpty()) askAmount(activity, available, id, "صاحب الـID", onDone)
            }
            .setNegativeButton("إلغاء", null).show()
    }

    /** Show preset amounts + a custom option, then ask to confirm the exact amount for the chosen recipient. */
    private fun askAmount(activity: Activity, available: Int, toPub: String, toName: String, onDone: () -> Unit) {
        // The smallest preset equals `MIN_AMOUNT`, so presets go straight to confirmation without
        // the minimum check. They are not compared with `available`.
        val presets = intArrayOf(5, 10, 25, 50)
        // The four presets take indexes 0 to 3, and the extra "other amount" row takes index 4,
        // which is `presets.size`.
        val items = (presets.map { "$it نقطة" } + "مبلغ آخر").toTypedArray()
        // The balance appears in the title only when it is positive.
        val who = if (available > 0) "كم ترسل؟ (رصيدك $available)" else "كم ترسل؟"
        MaterialAlertDialogBuilder(activity).setTitle(who)
            .setItems(items) { _, which ->
                if (which < presets.size) confirm(activity, toPub, toName, presets[which], onDone)
                else askCustomAmount(activity, available, toPub, toName, onDone)
            }
            .setNegativeButton("إلغاء", null).show()
    }

    private fun askCustomAmount(activity: Activity, available: Int, toPub: String, toName: String, onDone: () -> Unit) {
        // The numeric keyboard and the 5-character cap keep the value at most 99999, so
        // `toIntOrNull` cannot overflow.
        val input = EditText(activity).apply { hint = "المبلغ (٥ على الأقل)"; textSize = 15f; inputType = InputType.TYPE_CLASS_NUMBER; filters = arrayOf(InputFilter.LengthFilter(5)) }
        MaterialAlertDialogBuilder(activity).setTitle("مبلغ آخر").setView(input)
            .setPositiveButton("التالي") { _, _ ->
                val amount = input.text.toString().trim().toIntOrNull() ?: 0
                // Empty or unparsable text becomes 0. For example, "3" or "" shows this toast and
                // stops, while "12" goes on to confirm 12.
                if (amount < MIN_AMOUNT) Toast.makeText(activity, "أقل مبلغ $MIN_AMOUNT نقط", Toast.LENGTH_LONG).show()
                else confirm(activity, toPub, toName, amount, onDone)
            }
            .setNegativeButton("إلغاء", null).show()
    }

    /**
     * This is the only caller of `send`, so every transfer passes through this confirmation.
     */
    private fun confirm(activity: Activity, toPub: String, toName: String, amount: Int, onDone: () -> Unit) {
        MaterialAlertDialogBuilder(activity)
            .setTitle("تأكيد التحويل")
            .setMessage("هتبعت $amount نقطة لـ $toName. التحويل مايترجعش.")
            .setPositiveButton("ابعت") { _, _ -> send(activity, toPub, amount, onDone) }
            .setNegativeButton("إلغاء", null).show()
    }

    private fun send(activity: Activity, toPub: String, amount: Int, onDone: () -> Unit) {
        // When the guard returns true, the flow stops here, before any request is made.
        if (NeedSignIn.guard(activity)) return   // points move only for a signed-in account
        Thread {
            // A thrown exception becomes a null reply and is reported through the failure branch
            // below.
            val reply = runCatching { UsersApi.pointsSend(activity, toPub, amount) }.getOrNull()
            activity.runOnUiThread {
                // The server's `message` text is used only if the reply, its JSON and the cleaned
                // text are all non-null; otherwise the built-in wording is shown.
                val server = if (reply != null) reply.json?.let { UsersApi.clean(it.optString("message", "")) } else null
                // A null reply compares as not true, so a call that threw is treated as a failure.
                if (reply?.ok == true) {
                    // A reply without a `points` field passes -1.
                    reply.json?.let { PointsBurst.note(activity, it.optInt("points", -1)) }
                    Toast.makeText(activity, server ?: "تم التحويل.", Toast.LENGTH_LONG).show()
                    // `onDone` runs only after a successful reply, and on the UI thread.
                    onDone()
                } else {
                    // Failed transfers do not call `onDone`.
                    Toast.makeText(activity, server ?: "تعذّر التحويل الآن. تحقّق من الاتصال وأعد المحاولة.", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }
}
