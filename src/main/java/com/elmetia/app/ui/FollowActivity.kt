/*
 * Screen offering follow links, a text share of the app and an offline APK share. Each link button
 * is wired through open(), which hides the button when its link is null. The text share picks its
 * message by whether FollowLinks.appDownload is set. The APK share first shows install steps in a
 * dialog and only then hands off to ApkShare. Failures to launch any of these are caught, so a
 * missing handler app never crashes the screen.
 */
package com.elmetia.app.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.elmetia.app.data.Missions
import com.elmetia.app.databinding.ActivityFollowBinding
import com.elmetia.app.share.ApkShare
import com.elmetia.app.util.CrashGuard
import com.elmetia.app.util.FollowLinks
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class FollowActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        CrashGuard.install(this)
        applyAppFont(this)
        super.onCreate(savedInstanceState)
        val b = ActivityFollowBinding.inflate(layoutInflater)
        setContentView(b.root)
        BottomNavHelper.attach(this)
        applyChosenFont(b.root)

        open(b.btnFollowFacebook, FollowLinks.facebook)
        open(b.btnFollowYoutube, FollowLinks.youtube)

        // Offline share of the APK file itself, with install steps for the receiver.
        b.btnShareApk.setOnClickListener { shareApkFlow() }
        b.btnShareApp.setOnClickListener {
            val link = FollowLinks.appDownload
            // With a link the message embeds it; without one, the receiver is told to ask the
            // sender for the download link.
            val text = if (link != null) {
                "اكتشف تطبيق بنفكّرك للأذكار والأدعية: $link"
            } else {
                "اكتشف تطبيق بنفكّرك للأذكار والأدعية. اطلب رابط التحميل من صديقك."
            }
            val i = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text)
            try {
                startActivity(Intent.createChooser(i, "شارك التطبيق"))
                // The share is counted only after the chooser starts without throwing; a launch
                // failure skips the mission and is silently ignored.
                Missions(this).appShared()
            } catch (_: Exception) {}
        }
    }

    /**
     * runCatching swallows any failure while building or showing the dialog, and the APK is sent
     * only when the positive button is pressed.
     */
    private fun shareApkFlow() = runCatching {
        MaterialAlertDialogBuilder(this)
            .setTitle("إرسال التطبيق بدون إنترنت")
            .setMessage(
                "ستختار البلوتوث أو المشاركة السريعة وترسل ملف التطبيق إلى صديقك.\n\n" +
                "طريقة التثبيت لمن يستلم التطبيق:\n" +
                "١. استلم الملف Elmetia.apk على هاتفك.\n" +
                "٢. افتح الملف. إذا ظهرت رسالة \"التثبيت من مصدر غير معروف\"، اضغط \"الإعدادات\" وفعّل \"السماح من هذا المصدر\" ثم عُد.\n" +
                "٣. اضغط \"تثبيت\". قد يظهر تحذير أمان عادي لأن التطبيق ليس من متجر، وهذا طبيعي.\n" +
                "٤. افتح بنفكّرك وابدأ."
            )
            .setPositiveButton("إرسال") { _, _ ->
                if (!ApkShare.share(this)) {
                    // ApkShare.share returning false means the file could not be prepared, so a
                    // short toast appears instead of a chooser.
                    Toast.makeText(this, "تعذّر تجهيز الملف", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("إلغاء", null)
            .show()
    }

    private fun open(btn: View, url: String?) {
        // A null link hides the button rather than leaving a control that does nothing.
        if (url == null) { btn.visibility = View.GONE; return }
        btn.setOnClickListener {
            try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            catch (_: Exception) { Toast.makeText(this,"تعذّر فتح الرابط",Toast.LENGTH_SHORT).show() }
        }
    }
}
