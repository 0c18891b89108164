/*
 * Builds a checklist of device conditions that can stop the adhan and reminder notifications, and
 * shows it in a dialog. rows() turns seven checks into pass/fail rows: notification permission,
 * app notifications, channel importance, exact alarms, battery optimization, the app's own adhan
 * switch, and Do Not Disturb. show() renders those rows with ✓/✗ marks and offers a test
 * notification and a shortcut to notification settings. mutedChannels() serves two purposes: it
 * feeds one row, and it decides whether show() adds a channel-reset button.
 */
package com.elmetia.app.ui

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import com.elmetia.app.data.SettingsStore
import com.elmetia.app.prayer.AdhanScheduler
import com.elmetia.app.prayer.DndMode
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * فحص حالة الأذان والتذكير على الجهاز: يعرض ما قد يمنع وصول الأذان
 * ويتيح فتح إعدادات الإشعارات أو إعادة ضبط القنوات المكتومة.
 */
object AdhanCheck {

    /**
     * Channel ids are matched by prefix, so "iqama" without an underscore matches any id that
     * merely begins with those letters.
     */
    private val PREFIXES = listOf("adhan_", "prepare_", "iqama")

    /** قنوات الأذان المكتومة أو منخفضة الأهمية (ما يمنع الصوت). */
    fun mutedChannels(c: Context): List<String> {
        // Notification channels exist only from Android O. Returning an empty list on older
        // versions makes the channel row pass there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return emptyList()
        val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A matching channel set to LOW, MIN or NONE importance is below DEFAULT and plays no
        // sound, so its id is returned. A matching channel at DEFAULT or HIGH is left out.
        return nm.notificationChannels
            .filter { ch -> PREFIXES.any { ch.id.startsWith(it) } }
            .filter { it.importance < NotificationManager.IMPORTANCE_DEFAULT }
            .map { it.id }
    }

    /**
     * ok picks the ✓ or ✗ mark in show(), and text is the line printed after it.
     */
    class Row(val ok: Boolean, val text: String)

    /**
     * Every check always adds exactly one row, so the result holds seven rows in this fixed order.
     */
    fun rows(c: Context): List<Row> {
        val out = mutableListOf<Row>()
        val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // 1) إذن الإشعارات (أندرويد 13+).
        val perm = NotifyHealth.permGranted(c)
        out.add(Row(perm, if (perm) "إذن الإشعارات ممنوح"
            else "إذن الإشعارات غير ممنوح (أندرويد ١٣+): لن يظهر أي إشعار"))

        // 2) إشعارات التطبيق مسموحة.
        val appOn = nm.areNotificationsEnabled()
        out.add(Row(appOn, if (appOn) "إشعارات التطبيق مسموحة"
            else "إشعارات التطبيق متوقفة: لن يظهر الأذان ولا التذكير"))

        // 3) قنوات الأذان غير مكتومة.
        val muted = mutedChannels(c)
        out.add(Row(muted.isEmpty(),
            if (muted.isEmpty()) "قنوات الأذان غير مكتومة"
            else "قنوات مكتومة أو منخفضة الأهمية: ${muted.size}"))

        // 4) المنبّهات الدقيقة.
        val exact = AdhanScheduler.canScheduleExact(c)
        out.add(Row(exact, if (exact) "المنبّهات الدقيقة مسموحة"
            else "المنبّهات الدقيقة غير مسموحة: قد يتأخر الأذان"))

        // 5) استثناء من توفير البطارية.
        val pm = c.getSystemService(Context.POWER_SERVICE) as PowerManager
        /**
         * Any exception from the exemption query is treated as not exempt, so that row shows ✗.
         */
        val wl = try { pm.isIgnoringBatteryOptimizations(c.packageName) } catch (e: Throwable) { false }
        out.add(Row(wl, if (wl) "التطبيق مستثنى من توفير البطارية"
            else "توفير البطارية قد يوقف الأذان: يُنصح باستثناء التطبيق"))

        // 6) مفتاح تفعيل الأذان داخل الإعدادات.
        val s = SettingsStore(c)
        out.add(Row(s.adhanEnabled, if (s.adhanEnabled) "الأذان مفعّل في الإعدادات"
            else "الأذان متوقف في الإعدادات"))

        // 7) وضع عدم الإزعاج (DND).
        //    نُذكّر فقط عندما يكون DND مفعّلاً الآن والتطبيق سيلتزم به،
        //    فلا يُسمَع الأذان.
        val allow = DndMode.allow(c)
        val dndOn = DndMode.dndActive(c)
        /**
         * The row fails only when Do Not Disturb is active now and sound is not allowed. With DND
         * off, or with allow on, it passes.
         */
        val ok = !dndOn || allow
        out.add(Row(ok,
            when {
                dndOn && !allow ->
                    "وضع عدم الإزعاج مفعّل الآن، والتطبيق يلتزم به فلن يُسمَع الأذان. " +
                    "فعّل «السماح بصوت الأذان أثناء عدم الإزعاج» إن أردت غير ذلك"
                // This branch still yields a ✓ row, because ok depends only on dndOn and allow,
                // but its text warns that the missing policy access may stop it working.
                allow && !DndMode.hasPolicyAccess(c) ->
                    "السماح بالصوت أثناء عدم الإزعاج مفعّل، لكن إذن «عدم الإزعاج» " +
                    "غير ممنوح: قد لا يعمل"
                allow -> "الأذان مسموح بالصوت أثناء عدم الإزعاج"
                else -> "الأذان يلتزم بوضع عدم الإزعاج (الإعداد المعتاد)"
            }))
        return out
    }

    fun show(c: Context) {
        // Rows are separated by a blank line, each prefixed with its mark.
        val sb = rows(c).joinToString("\n\n") { (if (it.ok) "✓ " else "✗ ") + it.text }
        val b = MaterialAlertDialogBuilder(c)
            .setTitle("فحص الأذان والتذكير")
            .setMessage(
                sb +
                "\n\nهذا الفحص يقرأ إعدادات جهازك فقط، ولا يضمن وصول الأذان على كل هاتف."
            )
            .setNeutralButton("اختبر إشعارًا") { _, _ ->
                val res = NotifyHealth.testText(c)
                // Errors while showing the result dialog are ignored, leaving only the first
                // dialog.
                try {
                    MaterialAlertDialogBuilder(c)
                        .setTitle("تجربة الإشعارات")
                        .setMessage(res)
                        .setPositiveButton("تمام", null).show()
                } catch (e: Throwable) {}
            }

        // إعادة ضبط القنوات: يحذف قنوات الأذان المكتومة ثم يُعيد إنشاءها
        // ويُعيد جدولة الأذان.
        if (mutedChannels(c).isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The click calls mutedChannels() again, so it deletes the channels muted at click
            // time, not those muted when the dialog opened. Deleting comes before ensureChannel so
            // the channels are created again, and the adhan is then rescheduled.
            b.setNegativeButton("إعادة ضبط القنوات") { _, _ ->
                try {
                    val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    for (id in mutedChannels(c)) nm.deleteNotificationChannel(id)
                    AdhanScheduler.ensureChannel(c)
                    AdhanScheduler.scheduleAll(c)
                } catch (e: Throwable) {}
            }
        }

        b.setPositiveButton("إعدادات الإشعارات") { _, _ ->
            try {
                // NEW_TASK is added because c may not be an Activity. If this intent fails, the
                // app-details page is tried instead, and a failure there is ignored.
                c.startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, c.packageName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: Throwable) {
                try {
                    c.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${c.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (e2: Throwable) {}
            }
        }
        // The dialog is shown only after the optional reset button has been attached to the
        // builder.
        b.show()
    }
}
