/*
 * Touch listener for a volume slider. Starting a drag does nothing. Releasing it cancels any
 * Runnable held in the shared pending holder and plays the named sound once at the slider's final
 * value.
 */
package com.elmetia.app.ui

import android.content.Context
import com.elmetia.app.remind.VolumePreview
import com.google.android.material.slider.Slider
import kotlin.jvm.internal.Ref

/**
 * عند انتهاء سحب منزلق الصوت: يُلغي المعاينة المعلّقة ويُسمع [rawName] بمستوى المنزلق.
 */
class VolumePreviewOnRelease(private val pending: Ref.ObjectRef<Runnable?>, private val ctx: Context, private val rawName: String) : Slider.OnSliderTouchListener {
        override fun onStartTrackingTouch(slider: Slider) {}
        override fun onStopTrackingTouch(slider: Slider) {
            // يلغي المعاينة المؤجلة إن وُجدت
            pending.element?.let { slider.removeCallbacks(it) }
            // يُشغّل المعاينة فوراً بالقيمة الحالية
            VolumePreview.play(ctx, rawName, slider.value)
        }
    }
