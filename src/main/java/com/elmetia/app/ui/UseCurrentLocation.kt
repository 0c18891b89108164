/*
 * No-argument callback that calls useCurrentLocation on the captured activity.
 */
package com.elmetia.app.ui

internal class UseCurrentLocation(private val activity: PrayerTimesActivity) : () -> Unit {
    override fun invoke() = activity.useCurrentLocation()
}
