/*
 * Drives a settings screen whose scroll view holds one flat column of child views, and switches
 * between a grid of section entries and a single section by hiding children. showGridOnly and
 * showOnlySection both walk the same column and only ever set children to GONE. A small panel note
 * and a Toast report voice changes, and the narrator voice may be changed only for the female
 * gender. Separate dialogs ask for exact-alarm and battery-optimisation exemptions, one dialog per
 * call, and list support methods whose values can be copied.
 */
package com.elmetia.app.ui

import android.app.AlarmManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.elmetia.app.data.SettingsStore
import com.elmetia.app.databinding.FragmentRemindersBinding
import com.elmetia.app.remote.UsersApi
import com.elmetia.app.util.Links
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Every helper swallows Throwable, so a missing view, a detached fragment or a failed system call
 * ends that helper quietly instead of crashing the screen.
 */
class RemindersFragment : Fragment() {
    /**
     * While this is null, the visibility helpers return at once and change nothing.
     */
    private var _binding: FragmentRemindersBinding? = null

    /**
     * Optional note view used by sayPanel; when it is null, only the Toast is shown.
     */
    private var panelNote: TextView? = null
    /**
     * View id added to the sounds section's id set; while it is 0, the sounds set just gains the
     * entry 0.
     */
    private var voicePanelId = 0

    // تبديل صوت الراوي (رجالي/أنثوي)؛ متاح فقط حين يكون الجنس الفعّال أنثى.
    private fun setPanelVoice(male: Boolean) {
        // Uses the nullable context rather than requireContext, so a call after detaching returns
        // before any work.
        val ctx = context ?: return
        try {
            // The male or female narrator choice is only stored when the effective gender is
            // exactly "female"; any other value ends the call with no write and no message.
            if (SettingsStore.effectiveGender(ctx) != "female") return
            // The store is written before paintVoicePanel and the announcement run, so both come
            // after the new choice is saved.
            SettingsStore(ctx).voiceMaleNarrator = male
            paintVoicePanel()
            sayPanel(if (male) "الصوت أصبح رجاليًا." else "الصوت أصبح أنثويًا.")
        } catch (_: Throwable) {}
    }

    // عرض رسالة في ملاحظة اللوحة مع Toast.
    private fun sayPanel(msg: String) {
        // The note update has its own try, so a failure here still lets the Toast in the next
        // block appear.
        try {
            panelNote?.text = msg
            panelNote?.visibility = View.VISIBLE
        } catch (_: Throwable) {}
        try {
            // requireContext throws once the fragment is detached; the catch turns that into no
            // Toast.
            Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
        } catch (_: Throwable) {}
    }

    /**
     * إظهار قسم واحد فقط وإخفاء بقية العناصر.
     * sec: reminders | vibration (تُعامل كـ reminders) | theme | font | sounds | quiet | prayer | reading | appmsg؛ غير ذلك: الريموت والتفعيل.
     */
    private fun showOnlySection(sec: String) {
        try {
            val b = _binding ?: return
            // Sections are direct children of the scroll view's first child; if that child is not
            // a ViewGroup, nothing is hidden.
            val group = b.settingsScroll.getChildAt(0) as? ViewGroup ?: return
            // "vibration" shares the reminders id set, so both keys give the same result.
            val key = if (sec == "vibration") "reminders" else sec
            // Any key not listed, including an empty string, falls to the remote and activation
            // set.
            val ids: Set<Int> = when (key) {
                "reminders" -> setOf(com.elmetia.app.R.id.hdr_adhkar_reminders, com.elmetia.app.R.id.sec_25,
                    com.elmetia.app.R.id.switch_voice, com.elmetia.app.R.id.sec_27,
                    com.elmetia.app.R.id.voice_options, com.elmetia.app.R.id.sec_29, com.elmetia.app.R.id.sec_30,
                    com.elmetia.app.R.id.switch_enable, com.elmetia.app.R.id.options_group,
                    com.elmetia.app.R.id.sec_5, com.elmetia.app.R.id.sec_6, com.elmetia.app.R.id.vibration_group,
                    com.elmetia.app.R.id.btn_device_guide)
                "reading" -> setOf(com.elmetia.app.R.id.switch_reader_auto,
                    com.elmetia.app.R.id.sec_19, com.elmetia.app.R.id.switch_tap_anywhere, com.elmetia.app.R.id.sec_21)
                "prayer" -> setOf(
                    com.elmetia.app.R.id.switch_iqama, com.elmetia.app.R.id.sec_36,
                    com.elmetia.app.R.id.sec_37, com.elmetia.app.R.id.iqama_sound_group, com.elmetia.app.R.id.sec_39,
                    com.elmetia.app.R.id.switch_alert_adhan, com.elmetia.app.R.id.sec_41,
                    com.elmetia.app.R.id.switch_alert_sunrise, com.elmetia.app.R.id.sec_43,
                    com.elmetia.app.R.id.switch_alert_sleep, com.elmetia.app.R.id.sec_45, com.elmetia.app.R.id.sec_46,
                    com.elmetia.app.R.id.sec_47, com.elmetia.app.R.id.btn_channel_sound,
                    com.elmetia.app.R.id.btn_prayer_settings, com.elmetia.app.R.id.btn_adhan_check,
                    com.elmetia.app.R.id.btn_preview_all_voices, com.elmetia.app.R.id.btn_add_widget)
                "quiet" -> setOf(com.elmetia.app.R.id.hdr_quiet,
                    com.elmetia.app.R.id.switch_play_over_silent, com.elmetia.app.R.id.sec_51,
                    com.elmetia.app.R.id.sec_52, com.elmetia.app.R.id.sec_53,
                    com.elmetia.app.R.id.sec_54, com.elmetia.app.R.id.sec_56)
                "sounds" -> setOf(com.elmetia.app.R.id.switch_mute_media, com.elmetia.app.R.id.sec_32,
                    com.elmetia.app.R.id.switch_welcome_voice, com.elmetia.app.R.id.sec_34) + voicePanelId
                "appmsg" -> setOf(com.elmetia.app.R.id.switch_announcements, com.elmetia.app.R.id.sec_4)
                "font" -> setOf(com.elmetia.app.R.id.hdr_font, com.elmetia.app.R.id.font_group)
                "theme" -> setOf(com.elmetia.app.R.id.hdr_theme, com.elmetia.app.R.id.theme_group,
                    com.elmetia.app.R.id.mode_title, com.elmetia.app.R.id.mode_group, com.elmetia.app.R.id.mode_note)
                else -> setOf(com.elmetia.app.R.id.remote_title, com.elmetia.app.R.id.remote_enabled,
                    com.elmetia.app.R.id.remote_privacy, com.elmetia.app.R.id.remote_status,
                    com.elmetia.app.R.id.remote_owner_box,
                    com.elmetia.app.R.id.activation_title, com.elmetia.app.R.id.activation_code,
                    com.elmetia.app.R.id.btn_activate, com.elmetia.app.R.id.activation_status,
                    com.elmetia.app.R.id.btn_follow_entry, com.elmetia.app.R.id.btn_follow_facebook,
                    com.elmetia.app.R.id.btn_follow_youtube, com.elmetia.app.R.id.btn_support, com.elmetia.app.R.id.btn_contact, com.elmetia.app.R.id.btn_licenses, com.elmetia.app.R.id.btn_check_update)
            }
            // Children whose id is in the chosen set are not touched, so they keep whatever
            // visibility they already had; this loop only hides.
            for (i in 0 until group.childCount) {
                val child = group.getChildAt(i)
                when {
                    // إظهار القسم يخفي شبكة الإعدادات (المعلَّمة بالوسم) دائماً
                    child.tag == "settings_grid" -> child.visibility = View.GONE

                    // A child with no id (-1) can never match the set, so it is always hidden. For
                    // example, an unlabelled divider with id -1 becomes GONE for every section.
                    child.id == -1 || child.id !in ids -> child.visibility = View.GONE
                }
            }
        } catch (_: Throwable) {}
    }

    /** إخفاء كل العناصر ما عدا قائمة الأقسام الرئيسية (الشبكة). */
    private fun showGridOnly() {
        try {
            val b = _binding ?: return
            // Uses the same column lookup as showOnlySection, so both helpers act on the same
            // children.
            val group = b.settingsScroll.getChildAt(0) as? ViewGroup ?: return
            for (i in 0 until group.childCount) {
                val child = group.getChildAt(i)
                // The inverse of the section case: only the child tagged "settings_grid" is
                // skipped, and every other child is set to GONE.
                if (child.tag != "settings_grid") child.visibility = View.GONE
            }
        } catch (_: Throwable) {}
    }

    // ثبات التذكير: Exact Alarm (Android 12+) + استثناء البطارية — لكي لا يؤخّر
    // تحسينُ طاقة النظام الجرسَ الصوتيّ عن وقته. نشرح ونفتح إعدادات النظام.
    private fun askReliabilityPermissions() {
        // requireContext sits outside the try, so calling this while detached throws to the
        // caller.
        val ctx = requireContext()
        try {
            // canScheduleExactAlarms and the exact-alarm settings action exist only from API 31,
            // so older devices skip straight to the battery check.
            if (Build.VERSION.SDK_INT >= 31) {
                val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // The dialog appears only when the permission is missing; if it is already
                // granted, the battery check runs in the same call.
                if (!am.canScheduleExactAlarms()) {
                    MaterialAlertDialogBuilder(ctx)
                        .setTitle("السماح بالمنبّهات الدقيقة")
                        .setMessage("لكي يعمل التذكير الصوتي في وقته والشاشة مغلقة، يجب السماح للتطبيق بالمنبّهات والتذكيرات. سنفتح لك الشاشة، فعّل السماح.")
                        .setPositiveButton("افتح الإعدادات") { _, _ ->
                            try {
                                startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${ctx.packageName}")))
                            } catch (_: Throwable) {}
                        }
                        .setNegativeButton("لاحقًا", null).show()
                    // Returning here means the battery dialog waits for a later call, after the
                    // exact-alarm permission is granted.
                    return  // نافذة واحدة في كل مرة
                }
            }
            val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            // The dialog appears only when the app is not yet exempt; if it is exempt, the method
            // ends with no dialog.
            if (!pm.isIgnoringBatteryOptimizations(ctx.packageName)) {
                MaterialAlertDialogBuilder(ctx)
                    .setTitle("استثناء من توفير البطارية")
                    .setMessage("بعض الأجهزة (سامسونج خصوصًا) توقف التطبيقات في الخلفية فيتأخر التذكير. سنفتح لك قائمة البطارية: ابحث عن «بنفكّرك» واختر «بدون قيود» أو «عدم التحسين».")
                    .setPositiveButton("افتح الإعدادات") { _, _ ->
                        try {
                            // The package URI targets this app's own exemption request.
                            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${ctx.packageName}")))
                        } catch (_: Throwable) {
                            // If the per-app request cannot be started, the general
                            // battery-optimisation list opens instead; if that also fails, nothing
                            // happens.
                            try { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) } catch (_: Throwable) {}
                        }
                    }
                    .setNegativeButton("لاحقًا", null).show()
            }
        } catch (_: Throwable) {}
    }

    // نافذة الدعم: تفسّر فكرة التطبيق المجاني وتعرض أرقام الدعم (نسخ بضغطة).
    private fun showSupportDialog() {
        val ctx = requireContext()
        // Converts dp to pixels with the screen density. For example, at density 2.0 the side and
        // top padding is 40 px and the bottom padding 8 dp becomes 16 px.
        val pad = (20 * resources.displayMetrics.density).toInt()
        val col = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, (8 * resources.displayMetrics.density).toInt())
        }
        col.addView(TextView(ctx).apply {
            text = "التطبيق مجاني بالكامل وسيبقى مجانيًا. إن أحببت دعمنا لنتمكن من المتابعة وتطوير التطبيق:"
            textSize = 15f
        })
        // عرض القيم صراحةً + نسخ بضغطة.
        Links.SUPPORT_METHODS.forEach { m ->
            col.addView(TextView(ctx).apply {
                // Each method gets a dimmed label line with 14 dp of space above it, which
                // separates entries in the list.
                text = m.label; textSize = 12f; alpha = 0.6f
                setPadding(0, (14 * resources.displayMetrics.density).toInt(), 0, 0)
            })
            col.addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
                addView(TextView(ctx).apply {
                    text = m.displayValue; textSize = 20f; setTextIsSelectable(true)
                    // Width 0 with weight 1 lets the value take all width the copy button leaves
                    // free in the row.
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                })
                // The theme overlay wrapper and the outlined-button style attribute are passed as
                // the context and default style of the button.
                addView(GlassButton(ContextThemeWrapper(ctx, com.elmetia.app.R.style.ThemeOverlay_ActionButton), null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                    text = "نسخ"; textSize = 11f
                    setOnClickListener {
                        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // The clipboard receives copyValue, not the displayValue shown, and the
                        // clip is labelled with the method's label.
                        cm.setPrimaryClip(ClipData.newPlainText(m.label, m.copyValue))
                        Toast.makeText(ctx, "تم نسخ الرقم", Toast.LENGTH_SHORT).show()
                    }
                })
            })
        }
        // The dialog has only a close button; copying happens inside the custom view and does not
        // dismiss the dialog.
        MaterialAlertDialogBuilder(ctx)
            .setTitle("ادعمنا \u2764")
            .setView(col)
            .setNegativeButton("إغلاق", null).show()
    }

}
