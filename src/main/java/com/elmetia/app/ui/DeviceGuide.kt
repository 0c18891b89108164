/*
 * Works out which maker group the device belongs to, then shows a dialog of numbered Arabic steps
 * for letting the app run in the background, and opens a settings screen when the user confirms.
 * brandOf maps the build strings to a Brand. title, steps and vendorIntents each switch on that
 * Brand. show builds the text and passes the same Brand to open, which tries screens in a fixed
 * fallback order. The object holds no mutable state, so its functions can be called in any order.
 */
package com.elmetia.app.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * دليل إعداد "بنفكّرك" حسب نوع الهاتف.
 *
 * يُرشد المستخدم إلى خطوات السماح بالعمل في الخلفية على جهازه، ويفتح شاشة
 * الإعداد المناسبة.
 */
object DeviceGuide {

    /**
     * Each entry groups several makers, and OTHER is the catch-all used when no keyword matches.
     */
    enum class Brand { SAMSUNG, XIAOMI, OPPO, HONOR, TRANSSION, PIXEL, OTHER }

    // ── تعريف العلامة من manufacturer/brand ──
    fun brandOf(manufacturer: String?, brand: String?): Brand {
        // Nulls become empty strings, and both values are joined with a space and lowercased so
        // that matching ignores case and checks either field; for example, null and "Redmi" give "
        // redmi", which matches XIAOMI.
        val s = ((manufacturer ?: "") + " " + (brand ?: "")).lowercase()
        // Branches are checked from top to bottom and the first substring hit wins, so a string
        // holding keywords of two groups gets the earlier group.
        return when {
            "samsung" in s -> Brand.SAMSUNG
            "xiaomi" in s || "redmi" in s || "poco" in s -> Brand.XIAOMI
            "oppo" in s || "realme" in s || "oneplus" in s -> Brand.OPPO
            "honor" in s || "huawei" in s -> Brand.HONOR
            "infinix" in s || "tecno" in s || "itel" in s || "transsion" in s -> Brand.TRANSSION
            "google" in s -> Brand.PIXEL
            else -> Brand.OTHER
        }
    }

    /**
     * Reads the running device's build fields on every call, since nothing is cached.
     */
    fun current(): Brand = brandOf(Build.MANUFACTURER, Build.BRAND)

    // ── عنوان بالعربية ──
    fun title(b: Brand): String = when (b) {
        Brand.SAMSUNG -> "جهاز سامسونج"
        Brand.XIAOMI -> "جهاز شاومي أو ريدمي أو بوكو"
        Brand.OPPO -> "جهاز أوبو أو ريلمي"
        Brand.HONOR -> "جهاز هونر"
        Brand.TRANSSION -> "جهاز إنفنكس أو تكنو"
        Brand.PIXEL -> "جهاز جوجل بيكسل"
        // Any unrecognised device gets a generic title instead of a maker name.
        Brand.OTHER -> "جهازك"
    }

    // ── الخطوات العربية لكل علامة ──
    fun steps(b: Brand): List<String> = when (b) {
        // Each list is numbered and shown in order by show, so the order of entries is the order
        // of steps the user reads.
        Brand.SAMSUNG -> listOf(
            "افتح الإعدادات ثم «البطارية» (أو «العناية بالجهاز» ثم «البطارية»).",
            "اختر «حدود استخدام الخلفية»، ثم أزل «بنفكّرك» من «التطبيقات النائمة» و«التطبيقات النائمة بعمق».",
            "افتح إعدادات التطبيق ثم «البطارية» واختر «غير مقيّد»."
        )
        Brand.XIAOMI -> listOf(
            "افتح الإعدادات ثم «التطبيقات» ثم «الأذونات» ثم «التشغيل التلقائي»، وفعّل «بنفكّرك».",
            "افتح إعدادات التطبيق ثم «توفير البطارية» واختر «بلا قيود».",
            "في قائمة التطبيقات الأخيرة اضغط مطو\u0651ل\u064bا على «بنفكّرك» واختر «قفل»، لكي لا يُغلق عند مسح القائمة."
        )
        Brand.OPPO -> listOf(
            "افتح الإعدادات ثم «البطارية» ثم «بنفكّرك»، وفعّل «السماح بالنشاط في الخلفية».",
            "افتح إعدادات التطبيق وفعّل «التشغيل التلقائي» (أو «السماح بالبدء التلقائي»).",
            "اختر «بدون قيود» في استهلاك البطارية إن ظهر هذا الخيار."
        )
        Brand.HONOR -> listOf(
            "افتح الإعدادات ثم «البطارية» ثم «تشغيل التطبيقات» (أو «إطلاق التطبيقات»).",
            "عند «بنفكّرك» اختر الإدارة اليدوية، وفعّل «التشغيل التلقائي» و«التشغيل الثانوي» و«التشغيل في الخلفية»."
        )
        Brand.TRANSSION -> listOf(
            "افتح الإعدادات ثم «إدارة التطبيقات» أو «مدير الهاتف»، واسمح لـ«بنفكّرك» بالتشغيل التلقائي.",
            "افتح إعدادات البطارية للتطبيق واختر «بدون قيود».",
            "لا تُغلق التطبيق من قائمة التطبيقات الأخيرة إن كان جهازك يوقفه عند ذلك."
        )
        Brand.PIXEL -> listOf(
            "افتح الإعدادات ثم «التطبيقات» ثم «بنفكّرك» ثم «البطارية»، واختر «بلا قيود»."
        )
        Brand.OTHER -> listOf(
            "افتح الإعدادات ثم «التطبيقات» ثم «بنفكّرك» ثم «البطارية»، واختر «بلا قيود» أو «عدم التحسين».",
            "إن وجدت خيار «التشغيل التلقائي» أو «النشاط في الخلفية» ففعّله."
        )
    }

    /** ملاحظة عن اختلاف أسماء القوائم بين إصدارات النظام. */
    private const val NOTE =
        "قد تختلف أسماء القوائم قليل\u064bا بحسب إصدار النظام. وتأكد من السماح بالإشعارات وبـ«المنبّهات والتذكيرات»."

    /**
     * The note is appended after the steps in every dialog, whatever the brand.
     */
    fun note(): String = NOTE

    // ── نوايا مباشرة لشاشات الإعداد عند بعض الشركات (مع سقوط) ──
    fun vendorIntents(b: Brand): List<Intent> = when (b) {
        // Only three groups have direct vendor screens; every other Brand yields an empty list, so
        // open goes straight to the app details page.
        Brand.XIAOMI -> listOf(
            comp("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
        )
        // Two candidates are listed for this group, and open tries them in list order and stops at
        // the first that starts.
        Brand.OPPO -> listOf(
            comp("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
            comp("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity")
        )
        Brand.HONOR -> listOf(
            comp("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            comp("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")
        )
        else -> emptyList()
    }

    /**
     * Builds an explicit intent for a named activity, and NEW_TASK lets it start from a context
     * that is not an activity.
     */
    private fun comp(pkg: String, cls: String) = Intent()
        .setComponent(ComponentName(pkg, cls))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * يفتح شاشة الإعداد الأنسب للجهاز. يجرّب نوايا الشركة أولاً، ثم تفاصيل
     * التطبيق، ثم تحسين البطارية. يُرجع وصفاً لما فُتح.
     */
    fun open(context: Context, b: Brand = current()): String {
        // Any Throwable from startActivity, such as one caused by a missing component, is
        // swallowed and the next intent is tried; the first success returns "vendor".
        for (intent in vendorIntents(b)) {
            try { context.startActivity(intent); return "vendor" } catch (_: Throwable) { }
        }
        // The second fallback is the app's own system details page, addressed by a package: URI
        // built from the context's package name.
        try {
            context.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${context.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            return "app"
        } catch (_: Throwable) { }
        // The last fallback is the system-wide battery optimization list; if this also fails,
        // "none" is returned and nothing opens.
        try {
            context.startActivity(
                Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            return "battery"
        } catch (_: Throwable) { return "none" }
    }

    /**
     * يعرض الخطوات مرقّمة ثم يفتح الإعداد عند التأكيد.
     */
    fun show(context: Context) {
        // The Brand is read once and handed to open, so the dialog text and the screen that opens
        // refer to the same group.
        val b = current()
        // Numbering starts at 1, so a three-step list becomes "1. …", "2. …" and "3. …".
        val numbered = steps(b).mapIndexed { i, s -> "${i + 1}. $s" }
        // Steps are separated by blank lines, and the note follows after one more blank line.
        val body = numbered.joinToString("\n\n") + "\n\n" + note()
        // The positive button ignores the string that open returns, and the negative button only
        // dismisses the dialog.
        MaterialAlertDialogBuilder(context)
            .setTitle("ضمان وصول الأذان والتذكير: ${title(b)}")
            .setMessage(body)
            .setPositiveButton("فتح الإعدادات") { _, _ -> open(context, b) }
            .setNegativeButton("إغلاق", null)
            .show()
    }
}
