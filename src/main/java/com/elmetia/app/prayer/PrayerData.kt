/*
 * Parses the bundled country and city list fresh on every call, with no caching.
 */
package com.elmetia.app.prayer

import android.content.Context
import org.json.JSONArray

/** Loads the country/city list from assets/prayer_cities.json (offline). */
object PrayerData {

    fun load(context: Context): List<PrayerCountry> {
        val root = JSONArray(context.assets.open("prayer_cities.json").bufferedReader().use { it.readText() })
        return (0 until root.length()).map { i ->
            val c = root.getJSONObject(i)
            val cities = (0 until c.getJSONArray("cities").length()).map { j ->
                val cd = c.getJSONArray("cities").getJSONArray(j)
                // Each city is a JSON array of name, latitude and longitude in that order; a
                // missing or mistyped entry throws JSONException out of load.
                City(cd.getString(0), cd.getDouble(1), cd.getDouble(2))
            }
            PrayerCountry(c.getString("country"), c.getString("tz"), c.getString("method"), cities)
        }
    }
}
