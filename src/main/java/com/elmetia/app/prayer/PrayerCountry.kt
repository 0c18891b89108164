/*
 * Holds one country's name, timezone, default calculation method and cities.
 */
package com.elmetia.app.prayer

data class PrayerCountry(val name: String, val tz: String, val method: String, val cities: List<City>)
