/*
 * Chooses which coordinates, timezone, method and label the prayer times use, taking manual
 * coordinates first, then a located auto position, then the selected city.
 */
@file:JvmName("PrayerDataKt")

package com.elmetia.app.prayer

import android.content.Context
import com.elmetia.app.data.SettingsStore
import java.util.TimeZone

/** Resolve the coordinates + location label + IANA tz + method that the prayer times/widget should
 *  use: manual coordinates → auto location once located → selected city. */
fun resolvePrayerTarget(context: Context, settings: SettingsStore): PrayerTarget {
    if (settings.prayerManual) {
        val countries = PrayerData.load(context)
        // An out-of-range saved country index falls back to the first country; in this branch the
        // country only supplies the default method.
        val country = countries.getOrElse(settings.prayerCountry) { countries[0] }
        return PrayerTarget(
            lat = settings.prayerManualLat, lng = settings.prayerManualLng,
            tz = settings.prayerManualTz, method = settings.prayerMethodOverride.ifEmpty { country.method },
            label = settings.prayerManualLabel
        )
    }
    val countries = PrayerData.load(context)
    val country = countries.getOrElse(settings.prayerCountry) { countries[0] }
    // Auto mode needs a stored fix, and without one it drops through to the selected city; its
    // timezone is the device's, not the country's.
    if (settings.prayerAuto && settings.prayerAutoHas) {
        return PrayerTarget(
            lat = settings.prayerAutoLat, lng = settings.prayerAutoLng,
            tz = TimeZone.getDefault().id, method = settings.prayerMethodOverride.ifEmpty { country.method },
            label = "موقعك الحالي (تلقائي)"
        )
    }
    // An out-of-range city index falls back to the country's first city.
    val city = country.cities.getOrElse(settings.prayerCity) { country.cities[0] }
    return PrayerTarget(
        lat = city.lat, lng = city.lng, tz = country.tz,
        method = settings.prayerMethodOverride.ifEmpty { country.method },
        label = city.name + "، " + country.name
    )
}
