/*
 * Checks whether the app's notifications can reach the user and turns the results into user-facing
 * text and prompts. The permission, app-switch and channel probes (permGranted, enabled,
 * channelOff) feed blockedReason and verdict. diag wraps verdict with the raw probe values and the
 * alarm scheduler status. testText posts a notification on the test channel, but only after
 * blockedReason finds nothing blocking. ensureOnOpen and showBlockedDialog are the activity-facing
 * entry points: ensureOnOpen shares process-wide state through askedThisLaunch plus a counter in
 * the "elmetia" preferences, and the dialog reaches system settings through openSettings.
 */
package com.elmetia.app.ui

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.elmetia.app.R
import com.elmetia.app.remind.VoiceAlarmScheduler
import com.elmetia.app.util.NotifIcon
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Notification health checks: permission and channel probes, a test notification,
 * a diagnostic text, and the helpers that ask for or repair notification access.
 */
object NotifyHealth {
    /**
     * Channel id that testText posts on; testText creates it with high importance the first time
     * it finds it missing.
     */
    const val TEST_CHANNEL = "notify_test"

    // Once per process: recreation / config changes must not stack prompts.
    private var askedThisLaunch = false

    /** True when the POST_NOTIFICATIONS permission is granted, or not needed below Android 13. */
    fun permGranted(ctx: android.content.Context): Boolean =
        if (android.os.Build.VERSION.SDK_INT >= 33)
            ContextCompat.checkSelfPermission(
                ctx, android.Manifest.permission.POST_NOTIFICATIONS
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        else true

    /**
     * Reads the app-level notification switch. Any exception counts as enabled, so a failing probe
     * never blocks sending and never produces a blocked message.
     */
    fun enabled(ctx: android.content.Context): Boolean {
        return try {
            androidx.core.app.NotificationManagerCompat.from(ctx).areNotificationsEnabled()
        } catch (_: Throwable) { true }
    }

    /**
     * Is this channel's importance "none" (the user silenced it from OS settings)?
     * A missing channel or an unreadable one counts as not off.
     */
    fun channelOff(ctx: android.content.Context, channelId: String): Boolean {
        return try {
            // Channels exist only from API 26, so below that no single channel can be silenced and
            // the answer is false. A missing channel gives a null importance, which never equals
            // IMPORTANCE_NONE.
            if (android.os.Build.VERSION.SDK_INT < 26) false
            else (ctx.getSystemService(android.content.Context.NOTIFICATION_SERVICE)
                as android.app.NotificationManager)
                .getNotificationChannel(channelId)?.importance == android.app.NotificationManager.IMPORTANCE_NONE
        } catch (_: Throwable) { false }
    }

    /** Why the user should re-enable notifications, or null when they can be shown. */
    fun blockedReason(ctx: android.content.Context): String? {
        // Only the app-level switch decides blocking; a channel at importance none never produces
        // a reason here. The permission wording is picked only after the switch check has already
        // failed.
        if (!enabled(ctx)) {
            // If the POST permission was also revoked, say so explicitly instead of
            // only pointing at the app's notification switch.
            return if (android.os.Build.VERSION.SDK_INT >= 33 && !permGranted(ctx))
                "التطبيق غير مسموح له بإرسال إشعارات على هذا الهاتف، فالأذان والتذكير لا يصلان."
            else
                "إشعارات «بنفكّرك» متوقفة من إعدادات الهاتف، فالأذان والتذكير لا يصلان."
        }
        // Null tells testText and showBlockedDialog that they may go ahead.
        return null
    }

    /** Is a notification with this id currently active in the notification panel? */
    fun isPosted(ctx: android.content.Context, id: Int): Boolean {
        return try {
            val nm = ctx.getSystemService(android.content.Context.NOTIFICATION_SERVICE)
                as android.app.NotificationManager
            // Matches on id alone, ignoring tags, so any active notification of this app with the
            // same id counts as posted.
            nm.activeNotifications.any { it.id == id }
        } catch (_: Throwable) {
            false // can't read the shade → don't claim success
        }
    }

    /**
     * The plain-language outcome of a send, derived from whether the notification
     * is actually visible, whether notify() threw, and whether notifications or the
     * channel are switched off.
     */
    fun verdict(
        ctx: android.content.Context, channelId: String, threw: String?, shown: Boolean,
    ): String =
        when {
            // Branch order sets priority. A visible notification wins even if notify threw, and
            // the settings probes run only when nothing is visible and no exception was recorded.
            // Example: shown=false, threw=null, app switch on, channel importance none → the
            // fourth branch.
            shown -> "الإشعارات تعمل على هذا الهاتف، وظهر الإشعار في الشريط."
            threw != null -> "الإشعار غير ظاهر: النظام رفض الإرسال."
            !enabled(ctx) -> "إشعارات «بنفكّرك» مقفولة من إعدادات الهاتف."
            channelOff(ctx, channelId) -> "قناة الإشعارات هذه مغلقة وحدها من إعدادات الإشعارات."
            else -> "نجح الإرسال دون خطأ، لكن النظام لم يرَ الإشعار بعد (قد يكون تأخر لحظة)."
        }

    /**
     * Diagnostic block: the verdict first, then the raw details (permission, app
     * switch, channel, notify result, active ids, alarm status). Each probe is
     * guarded on its own so one failure doesn't abort the rest.
     */
    fun diag(
        ctx: android.content.Context, id: Int, channelId: String,
        threw: String?, shown: Boolean,
    ): String {
        // The permission label has three states; the "not required" one applies below API 33.
        val post = if (android.os.Build.VERSION.SDK_INT >= 33)
            (if (permGranted(ctx)) "ممنوح" else "مرفوض") else "غير مطلوب"
        val sys = if (enabled(ctx)) "مفتوح" else "مقفول"
        // Reports the channel importance as the raw integer constant and whether a sound is set. A
        // missing channel is named in the text rather than treated as an error.
        val ch = if (android.os.Build.VERSION.SDK_INT >= 26) {
            try {
                val c = (ctx.getSystemService(android.content.Context.NOTIFICATION_SERVICE)
                    as android.app.NotificationManager)
                    .getNotificationChannel(channelId)
                if (c == null) "القناة $channelId غير موجودة"
                else "القناة $channelId · الأهمية ${c.importance}" +
                    if (c.sound != null) " · بها صوت" else " · ساكتة"
            } catch (t: Throwable) { "مقدرتش أقرا القناة (${t.javaClass.simpleName})" }
        } else "أقل من أندرويد ٨، لا توجد قنوات"
        // Lists at most ten active ids, comma-joined, so the requested id can be compared with
        // what the shade holds. An empty shade shows as an empty bracket pair.
        val panel = try {
            val ids = (ctx.getSystemService(android.content.Context.NOTIFICATION_SERVICE)
                as android.app.NotificationManager)
                .activeNotifications.take(10).map { it.id }.joinToString(",")
            ids
        } catch (t: Throwable) { "مقدرتش أقراها (${t.javaClass.simpleName})" }
        // Guarded on its own so that a scheduler failure still leaves the rest of the report
        // intact.
        val schedule = try {
            VoiceAlarmScheduler.statusText(ctx)
        } catch (_: Throwable) { "غير معروف" }
        // verdict runs again here with the same inputs, so the first paragraph matches what
        // verdict returns for this call.
        return "${verdict(ctx, channelId, threw, shown)}\n\n" +
            "التفاصيل (للعلم، وليست الحكم):\n" +
            "إذن النظام: $post · إشعارات التطبيق: $sys\n$ch\n" +
            "notify: ${threw ?: "بدون استثناء"}\n" +
            "ظاهر عند النظام: ${if (shown) "أيوه" else "لأ"} · " +
            "المطلوب $id · الموجود [$panel]\n" +
            "المنبّه: $schedule"
    }

    /**
     * First tries the per-app notification settings screen. FLAG_ACTIVITY_NEW_TASK lets this start
     * from a context that is not an activity.
     */
    fun openSettings(ctx: android.content.Context) {
        try {
            ctx.startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
                    .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (_: Throwable) {
            // Falls back to the general app details page, identified by a package: URI, when the
            // first intent cannot be started.
            try {
                ctx.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${ctx.packageName}")
                    ).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (_: Throwable) { /* nothing resolvable on this device */ }
        }
    }

    /**
     * Send a test notification on the test channel and describe the result. When
     * notifications are blocked, returns the blocked reason instead of sending.
     */
    fun testText(ctx: Context): String {
        // A blocked reason returns before any channel creation or notify call. The result is
        // therefore either that reason, a sent message, or a failure message naming the exception
        // class.
        blockedReason(ctx)?.let { return it }
        return try {
            if (Build.VERSION.SDK_INT >= 26) {
                val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Creates the channel only when it is absent; an existing channel is left as the
                // user configured it.
                if (manager.getNotificationChannel(TEST_CHANNEL) == null) {
                    manager.createNotificationChannel(
                        NotificationChannel(
                            TEST_CHANNEL, "تجربة الإشعارات", NotificationManager.IMPORTANCE_HIGH
                        )
                    )
                }
            }
            // setPriority covers devices below API 26, which have no channels. Auto-cancel removes
            // the notification when it is tapped.
            val notification: Notification = NotificationCompat.Builder(ctx, TEST_CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(NotifIcon.large(ctx))
                .setContentTitle("تجربة إشعار من بنفكّرك")
                .setContentText("إن ظهر هذا الإشعار، فالإشعارات تعمل على الهاتف.")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .build()
            // The fixed id means a repeated test replaces the earlier test notification instead of
            // stacking. The success text only means notify returned without throwing, not that the
            // notification is visible.
            NotificationManagerCompat.from(ctx).notify(9018, notification)
            "أرسلنا إشعارًا تجريبيًا الآن. إن لم تجده، تحقّق من شريط الإشعارات أعلاه."
        } catch (t: Throwable) {
            "تعذّر إرسال الإشعار (${t.javaClass.simpleName}). حاول فتح إعدادات الإشعارات من الزر أدناه."
        }
    }

    /**
     * Ask for the notification permission once per launch on Android 13+, at most
     * twice overall, so denials are not re-asked endlessly.
     */
    fun ensureOnOpen(activity: android.app.Activity, ask: () -> Unit) {
        // The flag is set before the permission check. A launch where permission is already
        // granted still uses up this process's single check.
        if (askedThisLaunch) return
        askedThisLaunch = true
        if (android.os.Build.VERSION.SDK_INT >= 33 && !permGranted(activity)) {
            // Caps app-side re-asks at 2. Version-keyed so the counter can be reset once.
            try {
                val sp = activity.getSharedPreferences("elmetia", android.content.Context.MODE_PRIVATE)
                val ver = 1
                // A stored reset version below ver (1) clears the count once. After that the
                // stored version equals ver and the count persists.
                if (sp.getInt("notif_ask_reset_v", 0) < ver) {
                    sp.edit().putInt("notif_ask_count", 0).putInt("notif_ask_reset_v", ver).apply()
                }
                // Example: count 0 → ask and store 1; count 1 → ask and store 2; count 2 → return
                // without asking.
                val n = sp.getInt("notif_ask_count", 0)
                if (n >= 2) return
                sp.edit().putInt("notif_ask_count", n + 1).apply()
            } catch (_: Throwable) { /* can't persist → still allow this one ask */ }
            // Also reached when the preferences cannot be used, so in that case the ask runs
            // without being counted.
            ask()
        }
    }

    /**
     * Show why notifications are blocked, with a button to the app's notification
     * settings. No-op when notifications are allowed.
     */
    fun showBlockedDialog(activity: android.app.Activity) {
        // Returns before building any dialog when there is no reason to show.
        val reason = blockedReason(activity) ?: return
        try {
            MaterialAlertDialogBuilder(activity)
                .setTitle("الإشعارات متوقفة")
                .setMessage(
                    reason + "\n\nبدون الإشعارات لن يصل الأذان ولا التذكير. " +
                    "يمكنك السماح بها من إعدادات الهاتف، ثم اختبر إشعارًا من صفحة التذكيرات."
                )
                .setPositiveButton("افتح الإعدادات") { _, _ -> openSettings(activity) }
                .setNegativeButton("لاحقًا", null)
                .show()
        } catch (_: Throwable) { /* window already gone, harmless */ }
    }
}
