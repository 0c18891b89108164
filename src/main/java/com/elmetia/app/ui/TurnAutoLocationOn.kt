/*
 * Enables automatic mode: saves the flag, checks the switch, refreshes location, reschedules all
 * adhans only if enabled, then reapplies the manual-mode UI and redraws.
 */
package com.elmetia.app.ui

import com.elmetia.app.prayer.AdhanScheduler
import com.elmetia.app.prayer.LocationAuto

internal class TurnAutoLocationOn(private val activity: PrayerTimesActivity) : () -> Unit {
    override fun invoke() {
        activity.settings.prayerAuto = true
        activity.b.switchAuto.isChecked = true
        LocationAuto.refresh(activity)
        if (activity.settings.adhanEnabled) AdhanScheduler.scheduleAll(activity)
        activity.onCreateApplyManualUi()
        activity.render()
    }
}
