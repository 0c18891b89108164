/*
 * Builds the preview and test controls of the reminders tab. Audio previews share one player box,
 * one key box and a key-to-button map, so every row's click toggles the same playback and relabels
 * its own button. Slider changes are debounced before a short volume sample plays. A test run
 * posts a real notification and plays a real voice clip, then reports both results in one dialog
 * along with the notification-permission state. Widget pinning goes through the system where it is
 * supported and falls back to written steps.
 */
package com.elmetia.app.ui

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.elmetia.app.R
import com.elmetia.app.data.SettingsStore
import com.elmetia.app.prayer.DndMode
import com.elmetia.app.prayer.NextPrayerWidget
import com.elmetia.app.remind.VolumePreview
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.slider.Slider
import java.util.HashMap
import kotlin.jvm.internal.Ref

/**
 * بنفكّرك — تبويب «التذكير».
 */
class RemindersFragment : Fragment() {

    // مُشغّل معاينة الصوت.
    private var player: MediaPlayer? = null

    /**
     * تشغيل مقطع صوتي كاملاً، أو إيقافه إذا كان هو ذاته قيد التشغيل (زرّ تبديل).
     * يُدير الأزرار عبر [rows]: زرّ المُشغَّل يُظهر «إيقاف»، وينتهي تلقائياً عند انتهاء المقطع.
     */
    private fun play(playing: Ref.ObjectRef<String>, mp: Ref.ObjectRef<MediaPlayer>, rows: HashMap<String, MaterialButton>, key: String, setSource: (MediaPlayer) -> Unit) {
        // Pressing the row that is already playing only stops it; any other key first stops
        // whatever is playing, so at most one clip sounds at a time.
        if (playing.element == key) { stopAll(mp, playing, rows); return }
        stopAll(mp, playing, rows)
        try {
            mp.element = MediaPlayer().apply {
                setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                // The caller must set the data source here, because MediaPlayer refuses prepare()
                // until it has one.
                setSource(this)
                // prepare() is synchronous, so a bad source throws here and lands in the catch
                // before anything is marked as playing.
                prepare()
                setOnCompletionListener { stopAll(mp, playing, rows) }
                setOnErrorListener { _, _, _ -> stopAll(mp, playing, rows); true }
                start()
            }
            // The key and the button label change only after start() returns, so a failed start
            // never leaves a row showing the stop label.
            playing.element = key
            rows[key]?.text = "إيقاف"
        } catch (_: Throwable) { stopAll(mp, playing, rows) }
    }

    /** يضيف زرّ معاينة لمقطع صوتي: الضغط عليه يشغّل المقطع أو يوقفه. */
    private fun addRow(
        ctx: Context, rows: HashMap<String, MaterialButton>, container: LinearLayout,
        playing: Ref.ObjectRef<String>, mp: Ref.ObjectRef<MediaPlayer>,
        d: Float, key: String, label: String, setSource: (MediaPlayer) -> Unit,
    ) {
        val listen = GlassButton(ctx).apply {
            text = label
            // The tag holds the original label, apart from the text that play() replaces while a
            // clip is running.
            tag = label
            textSize = 13f
            isAllCaps = false
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            setOnClickListener { play(playing, mp, rows, key, setSource) }
        }
        // Registering the button under its key is what lets play() find and relabel it.
        rows[key] = listen
        container.addView(listen, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            // The density factor turns 4 dp into pixels; with d = 2.75 this gives 11 px.
            bottomMargin = dp(4f, d)
        })
    }

    /**
     * يُضيف «الصلاة القادمة» إلى الشاشة الرئيسية: يطلب تثبيتها من النظام؛
     * وإن تعذّر ذلك، يشرح الإضافة يدوياً بكلمات بسيطة.
     */
    private fun addNextPrayerWidget() {
        val ctx = requireContext()
        var pinned = false
        try {
            // Pin requests exist only from API 26; on older devices pinned stays false and the
            // manual steps are shown.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                val mgr = android.appwidget.AppWidgetManager.getInstance(ctx)
                if (mgr.isRequestPinAppWidgetSupported) {
                    // A true result means the launcher accepted the request and will ask the user
                    // to confirm, which is why the toast speaks of confirming.
                    pinned = mgr.requestPinAppWidget(
                        android.content.ComponentName(ctx, NextPrayerWidget::class.java), null, null)
                }
            }
        } catch (_: Throwable) { pinned = false }
        if (pinned) {
            Toast.makeText(ctx, "هيطلب منك تأكيد الإضافة على الشاشة الرئيسية.", Toast.LENGTH_LONG).show()
        } else {
            AlertDialog.Builder(ctx)
                .setTitle("إضافة ودجت الصلاة القادمة")
                .setMessage("١) اضغط مطوّل على مكان فاضي في الشاشة الرئيسية.\n" +
                        "٢) اختار «الودجت» أو «Widgets».\n" +
                        "٣) دوّر على «بنفكّرك» واختار «الصلاة القادمة».\n" +
                        "٤) اسحبه على الشاشة.")
                .setPositiveButton("تمام", null)
                .show()
        }
    }

    /** سلايدر حجم الصوت: عند التحريك يُسمَع مقطع قصير بعد مهلة قصيرة (debounce). */
    private fun wireVolumePreview(sl: Slider, rawName: String) {
        // The application context is captured once, so the delayed runnable never calls
        // requireContext() after the fragment may have detached.
        val app = requireContext().applicationContext
        var pending: Runnable? = null
        sl.addOnChangeListener { slider, v, fromUser ->
            if (!fromUser) return@addOnChangeListener
            // Each new drag step cancels the preview still waiting, so a run of quick moves ends
            // in one preview 280 ms after the last move, using that move's value.
            pending?.let { slider.removeCallbacks(it) }
            val r = Runnable { VolumePreview.play(app, rawName, v) }
            pending = r
            slider.postDelayed(r, 280)
        }
        // ورفع الإصبع عن الشريط يُسمِع المعاينة أيضاً.
        sl.addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) {}
            override fun onStopTrackingTouch(slider: Slider) {
                // Lifting the finger plays the final value at once, without waiting for the delay.
                VolumePreview.play(app, rawName, slider.value)
            }
        })
    }

    // تحويل قيمة بوحدة dp إلى بكسل بمعامل الكثافة [d].
    private fun dp(v: Float, d: Float): Int = (v * d).toInt()

    /**
     * اختبر التذكير الآن: يُري المستخدم نتيجتين منفصلتين —
     * ١) هل ظهر الإشعار فعلاً؟ (مع سبب واضح إن لم يظهر).
     * ٢) هل تم تشغيل الصوت؟ (أو لماذا تعذّر).
     * ويُذكّر بساعات الهدوء إن كنّا فيها الآن.
     */
    private fun testVoiceNow() {
        val ctx = requireContext()

        // إن كانت الإشعارات محجوبة، نعرض السبب مباشرة.
        val blocked = NotifyHealth.blockedReason(ctx)
        // When a blocking reason exists, no test notification is posted and no sound is played.
        if (blocked != null) {
            showTestLine(blocked)
            return
        }

        // ١) الإشعار.
        val notifLine = try {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            val ch = com.elmetia.app.remind.VoiceReminderWorker.channelIdFor(ctx)
            // The channel is created before posting, because on API 26 and later a notification
            // sent to a missing channel is not shown.
            com.elmetia.app.remind.VoiceReminderWorker.ensureChannel(ctx)
            val n = androidx.core.app.NotificationCompat.Builder(ctx, ch)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(com.elmetia.app.util.NotifIcon.large(ctx))
                .setContentTitle("تجربة التذكير")
                .setContentText("إن ظهر هذا الإشعار وسمعت الصوت مرة واحدة، فكل شيء سليم.")
                .setPriority(androidx.core.app.NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .build()
            // The same id is passed to isPosted, so the check looks for this exact notification.
            nm.notify(9017, n)
            if (NotifyHealth.isPosted(ctx, 9017)) "الإشعار اتبعت وظهر في شريط الإشعارات."
            else "لم يظهر الإشعار — النظام يرفض عرضه. افتح إعدادات الإشعارات من الزر أدناه."
        } catch (e: Throwable) { "الإشعار ما اتبعتش (${e.javaClass.simpleName})." }

        // ٢) الصوت: أيّ استثناء يُعامَل كخطأ.
        val soundResult = try {
            // Whatever throws is turned into PlayResult.ERROR, so the result lines are still
            // built.
            com.elmetia.app.remind.VoiceReminderWorker.play(ctx, "adhkar_bismillah_1", false)
        } catch (_: Throwable) { com.elmetia.app.remind.VoiceReminderWorker.PlayResult.ERROR }

        val st = SettingsStore(ctx)
        // The current hour of the day is tested against the stored quiet window.
        val quiet = com.elmetia.app.data.ItemPicker.isQuietHour(
            java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY),
            st.quietStartHour, st.quietEndHour)

        val soundLine = if (soundResult == com.elmetia.app.remind.VoiceReminderWorker.PlayResult.OK)
            "والصوت اشتغل." else "لكن الصوت لم يعمل: ${com.elmetia.app.remind.VoiceReminderWorker.reasonAr(soundResult)}"

        val quietNote = if (quiet)
            "ملاحظة: نحن الآن في ساعات الهدوء (من ${st.quietStartHour} إلى ${st.quietEndHour})، والتذكير المجدول يتوقف فيها." else ""

        // The quiet-hours note is added on its own line, and only when it is non-empty.
        showTestLine(notifLine + "\n" + soundLine + (if (quietNote.isNotEmpty()) "\n" + quietNote else ""))
    }

    /** يعرض نتيجة الاختبار + زرّ يفتح إعدادات الإشعارات على تطبيقنا لتفعيل القنوات. */
    private fun showTestLine(msg: String) {
        try {
            // The warning is chosen in order: a general block comes first, then a voice channel
            // switched off on its own, otherwise a confirmation that all is enabled.
            val warn = if (NotifyHealth.blockedReason(requireContext()) != null)
                "هناك ما يوقف الإشعارات — الزر أدناه يفتح الإعدادات." else {
                val off = NotifyHealth.channelOff(requireContext(),
                    "voice_reminders_v4" + DndMode.suffix(requireContext()))
                if (off) "إشعارات التطبيق مفتوحة، لكن قناة «التذكيرات الصوتية» مغلقة وحدها من إعدادات الإشعارات."
                else "الإذن ممنوح وإشعارات التطبيق مفتوحة."
            }
            // Any failure while building or showing the dialog is swallowed, for example
            // requireContext() throwing after the fragment has detached, and then no dialog
            // appears.
            MaterialAlertDialogBuilder(requireContext())
                .setTitle("نتيجة التجربة")
                .setMessage("$msg\n\n" + warn)
                .setPositiveButton("تمام", null)
                .setNeutralButton("إعدادات الإشعارات") { _, _ -> NotifyHealth.openSettings(requireContext()) }
                .show()
        } catch (_: Throwable) {}
    }

}
