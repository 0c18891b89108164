/*
 * No-argument callback that calls useCurrentLocation on the captured activity.
 */
package com.elmetia.app.ui

internal class PrayerTimesActivityOnCreate11_1(private val activity: PrayerTimesActivity) : () -> Unit {
    override fun invoke() = activity.useCurrentLocation()
}
