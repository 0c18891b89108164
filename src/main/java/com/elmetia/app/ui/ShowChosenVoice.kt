/*
 * No-argument callback passing the captured activity, prayer name and button to
 * showPrayerSheetVoiceText.
 */
package com.elmetia.app.ui

internal class ShowChosenVoice(private val activity: PrayerTimesActivity, private val name: String, private val vb: GlassButton) : () -> Unit {
    override fun invoke() {
        PrayerTimesActivity.showPrayerSheetVoiceText(activity, name, vb)
    }
}
