package com.elmetia.app.prayer

/** Location, time zone and calculation method that prayer times are computed for. */
data class PrayerTarget(val lat: Double, val lng: Double, val tz: String, val method: String, val label: String)
