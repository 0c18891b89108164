/*
 * Shows a full-screen alert above the lock screen when a prayer time arrives. It is styled by
 * AdhanLooks from the prayer name passed in the intent, and it may play a bundled raw sound. The
 * MediaPlayer is kept in player and released in onDestroy, which the dismiss button reaches
 * through finish().
 */
package com.elmetia.app.ui

import android.graphics.drawable.GradientDrawable
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat

import com.elmetia.app.data.SettingsStore
import com.elmetia.app.databinding.ActivityAdhanAlertBinding
import com.elmetia.app.prayer.AdhanLooks
import com.elmetia.app.prayer.AdhanVoices
import com.elmetia.app.prayer.DndMode
import com.elmetia.app.remind.CallState

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * شاشة ملء الشاشة لتنبيه الأذان — تظهر فوق شاشة القفل عند الأذان/التنبيه.
 * تطبّق ثيم الصلاة (خلفية/لون/خط) وتشغّل ملف الأذان، مع زر إغلاق.
 */
class AdhanAlertActivity : AppCompatActivity() {
    /**
     * Null when no sound was started or after it has been released.
     */
    private var player: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // إظهار فوق شاشة القفل وإيقاظ الشاشة
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true); setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        // Keeps the display on for as long as the alert is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val binding = ActivityAdhanAlertBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing extra falls back to the Fajr name, which then selects the look and the sound.
        val prayer = intent.getStringExtra("prayer_name") ?: "الفجر"
        // ثيم مختلف حسب الصلاة: خلفية + لون الأذان + خط
        val look = AdhanLooks.forPrayer(this, prayer)

        binding.root.background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(look.bgStart, look.bgEnd)
        )
        binding.alertTitle.text = AdhanLooks.lineFor(prayer)
        binding.alertTitle.setTextColor(look.text)
        // Shows the current time in 12-hour form using the Arabic locale.
        binding.alertTime.text = SimpleDateFormat("h:mm a", Locale("ar")).format(Date())
        binding.alertTime.setTextColor(look.text)
        // خط الصلاة المميّز (مع سقوط آمن للخط الافتراضي لو تعذّر)
        try {
            binding.alertTitle.typeface = ResourcesCompat.getFont(this, look.fontRes)
        } catch (_: Exception) { /* يبقى الخط الافتراضي */ }

        // زر الإغلاق يُنهي الشاشة، ويُوقَف الصوت في onDestroy
        binding.btnDismiss.setOnClickListener { finish() }

        // الصوت الافتراضي للصلاة يُشغَّل هنا فقط إن لم تُختر نغمة ولا "صوت النظام"
        // ولا اهتزاز لهذه الصلاة.
        val hasAudio = AdhanVoices.chosen(this, prayer) != null ||
            AdhanVoices.isSystemSound(this, prayer)
        val vibPrayers = SettingsStore(this).adhanVibrate
        // An empty name means no built-in sound. For example, a prayer in the vibrate set gives ""
        // and resId 0.
        val resName = if (!hasAudio && prayer !in vibPrayers) AdhanLooks.rawFor(prayer) else ""
        // getIdentifier returns 0 when no raw resource has that name, which also skips playback.
        val resId = if (resName.isEmpty()) 0 else resources.getIdentifier(resName, "raw", packageName)
        // لا يُشغَّل صوت الأذان أثناء إجراء هاتفي؛ وعلى كتم/DND يمرّ حسب DndMode.
        if (resId != 0 && !CallState.inCall(this) && DndMode.mayPlay(this)) try {
            MediaPlayer().also { player = it }.apply {
                setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(DndMode.usage(this@AdhanAlertActivity)).build())
                // The descriptor is closed once setDataSource has received its offset and length.
                val afd = resources.openRawResourceFd(resId)
                afd.use { setDataSource(it.fileDescriptor, it.startOffset, it.declaredLength) }
                // prepare() runs synchronously before start(). Any exception is caught, so the
                // alert still shows without sound.
                prepare(); start()
            }
        } catch (_: Exception) { /* يمرّ */ }
    }

    override fun onDestroy() {
        // Errors from stop or release are ignored, and player is cleared so it is not used again.
        player?.let { try { it.stop(); it.release() } catch (_: Exception) {} }
        player = null
        super.onDestroy()
    }
}
