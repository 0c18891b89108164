/*
 * Updates the stored automatic prayer coordinates from the newest last-known fix, but only when
 * automatic location is on and a location permission is granted. It reschedules adhan alarms after
 * a change. refresh finds the fix, and shouldUpdate uses distanceKm to decide whether it counts as
 * a move. Only then are latitude, longitude and the has-fix flag written.
 */
package com.elmetia.app.prayer

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.elmetia.app.data.SettingsStore

/** Keeps the stored prayer location current when the device has moved. */
object LocationAuto {

    /**
     * Threshold in kilometres. A move of exactly 10.0 km already triggers an update, because
     * shouldUpdate compares with >=.
     */
    const val REFRESH_KM = 10.0

    /** Distance in km between two points. */
    fun distanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val out = FloatArray(1)
        android.location.Location.distanceBetween(lat1, lng1, lat2, lng2, out)
        // distanceBetween writes metres as a Float into out[0]; for example, 12345 m becomes
        // 12.345 km.
        return out[0] / 1000.0
    }

    /** True if there's no stored fix yet, or we've moved at least [REFRESH_KM] from it. */
    fun shouldUpdate(hasStored: Boolean, storedLat: Double, storedLng: Double, lat: Double, lng: Double): Boolean =
        !hasStored || distanceKm(storedLat, storedLng, lat, lng) >= REFRESH_KM

    fun hasPermission(context: Context): Boolean {
        val fine = ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        // Either grant is enough, so coarse accuracy is accepted.
        return fine || coarse
    }

    /**
     * Fetch the best available last-known fix (no active request) and persist it if it moved
     * [REFRESH_KM] from the stored location. Reschedules the adhan only when it updated.
     * Returns true if the location was updated.
     */
    fun refresh(context: Context): Boolean {
        val store = SettingsStore(context)
        if (!store.prayerAuto) return false
        if (!hasPermission(context)) return false
        try {
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
            val providers = listOf(
                android.location.LocationManager.GPS_PROVIDER,
                android.location.LocationManager.NETWORK_PROVIDER,
                android.location.LocationManager.PASSIVE_PROVIDER,
            )
            var best: android.location.Location? = null
            for (p in providers) {
                // A provider that throws SecurityException yields null and is skipped, so the
                // remaining providers still count.
                val l = try { lm.getLastKnownLocation(p) } catch (_: SecurityException) { null }
                // Keeps the fix with the largest time; for example, a network fix from a minute
                // ago beats a GPS fix from an hour ago.
                if (l != null && (best == null || l.time > best!!.time)) best = l
            }
            // When no provider has a cached fix, nothing is stored.
            val loc = best ?: return false
            if (shouldUpdate(
                    store.prayerAutoHas, store.prayerAutoLat, store.prayerAutoLng,
                    loc.latitude, loc.longitude,
                )
            ) {
                store.prayerAutoLat = loc.latitude
                store.prayerAutoLng = loc.longitude
                // Marks the stored pair as valid, so later calls compare distance instead of
                // always updating.
                store.prayerAutoHas = true
                // Alarms are rescheduled only when the adhan is enabled, but true is returned for
                // the update either way.
                if (store.adhanEnabled) AdhanScheduler.scheduleAll(context)
                return true
            }
        } catch (_: Exception) {
            // LocationManager unavailable or failing: the stored location stays unchanged.
        }
        return false
    }
}
