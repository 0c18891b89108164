/*
 * Plays a single volume preview when the user lets go of a slider. The shared ObjectRef holds a
 * Runnable that may be queued on the slider. On release it is removed from the slider's queue
 * before VolumePreview.play runs with the slider's final value.
 */
package com.elmetia.app.ui

import android.content.Context
import com.elmetia.app.remind.VolumePreview
import com.google.android.material.slider.Slider
import kotlin.jvm.internal.Ref

/** Volume preview · when the user releases the slider, cancels any pending preview and plays
 *  one at the final value. */
class VolumePreviewTouchListener(
    private val pending: Ref.ObjectRef<Runnable?>,
    private val ctx: Context,
    private val rawName: String
) : Slider.OnSliderTouchListener {
    /**
     * Touch start does nothing, so previews come only on release.
     */
    override fun onStartTrackingTouch(slider: Slider) {}
    override fun onStopTrackingTouch(slider: Slider) {
        // Cancel any pending preview, then preview once at the final value.
        pending.element?.let { slider.removeCallbacks(it) }
        VolumePreview.play(ctx, rawName, slider.value)
    }
}
