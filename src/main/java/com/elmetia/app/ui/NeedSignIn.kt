/*
 * Blocks actions until the user is registered. guard() checks UsersApi.isRegistered and, if the
 * user is not registered, calls ask(). ask() shows a dialog whose positive button opens
 * AccountActivity. Callers return early whenever guard() gives true.
 */
package com.elmetia.app.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent

import com.elmetia.app.remote.UsersApi

/**
 * حارس "لازم تسجيل دخول الأول": لو المستخدم مش مسجّل، يفتح رسالة
 * إقناعية فيها زر يودّيه مباشرة لشاشة الحساب (AccountActivity).
 * استخدام:  if (NeedSignIn.guard(this)) return
 */
object NeedSignIn {

    /** يرجّع true لو مش مسجّل (واعرض الإقناع)، false لو مسجّل (كمّل عادي). */
    fun guard(activity: Activity?): Boolean {
        // A null activity counts as blocked, but no dialog is shown.
        if (activity == null) return true
        // If the registration check throws, the user is treated as not registered and is asked to
        // sign in.
        val registered = try {
            UsersApi.isRegistered(activity)
        } catch (_: Throwable) {
            false
        }
        if (registered) return false
        ask(activity)
        return true
    }

    fun ask(activity: Activity) {
        // Any failure while building or showing the dialog, or while starting the account screen,
        // is swallowed, so ask() never throws to its caller.
        try {
            AlertDialog.Builder(activity)
                .setTitle("لازم تسجل دخول الأول")
                .setMessage("لفعل ذلك، سجّل الدخول بحسابك. الحساب مجاني، ويحفظ رسائلك وأصدقاءك لك.")
                .setPositiveButton("تسجيل الدخول") { _, _ ->
                    try {
                        activity.startActivity(
                            Intent(activity, AccountActivity::class.java)
                        )
                    } catch (_: Throwable) {}
                }
                .setNegativeButton("لاحقًا", null)
                .create()
                .show()
        } catch (_: Throwable) {}
    }
}
