/*
 * Works out which location state to show for an Activity, and gives each state a display label.
 * current gathers the permission grants, service status, rationale flag and earlier-ask flag, then
 * decide maps them with a fixed priority. markAsked writes the flag that current later reads from
 * the "elmetia_boot" preferences.
 */
package com.elmetia.app.prayer

import android.content.Context

object LocationState {
    fun decide(fine: Boolean, coarse: Boolean, servicesOn: Boolean,
               askedBefore: Boolean, canShowRationale: Boolean): LocState = when {
        // Missing permission outranks everything, even services being off. With neither grant, a
        // user never asked gets NOT_ASKED; otherwise the rationale flag separates DENIED_CAN_ASK
        // from DENIED_PERMANENT.
        !(fine || coarse) -> if (!askedBefore) LocState.NOT_ASKED
            else if (canShowRationale) LocState.DENIED_CAN_ASK else LocState.DENIED_PERMANENT
        // Reached only when some grant exists; for example, fine granted with services off gives
        // SERVICES_OFF, not FINE.
        !servicesOn -> LocState.SERVICES_OFF
        fine -> LocState.FINE
        else -> LocState.COARSE_ONLY
    }

    fun label(s: LocState): String = when (s) {
        LocState.FINE -> "الموقع: دقيق"
        LocState.COARSE_ONLY -> "الموقع: تقريبي"
        LocState.SERVICES_OFF -> "الموقع: مغلق من إعدادات الجهاز"
        else -> "الموقع: غير مفعّل"
    }

    fun current(activity: android.app.Activity): LocState {
        val ctx = activity
        val fine = androidx.core.content.ContextCompat.checkSelfPermission(ctx,
            android.Manifest.permission.ACCESS_FINE_LOCATION) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
        val coarse = androidx.core.content.ContextCompat.checkSelfPermission(ctx,
            android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
        val asked = ctx.getSharedPreferences("elmetia_boot", android.content.Context.MODE_PRIVATE)
            .getBoolean("asked_location_v2", false)
        // The rationale is checked for the fine permission only. An exception counts as false,
        // which after an earlier ask yields DENIED_PERMANENT.
        val rationale = try {
            androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(
                activity, android.Manifest.permission.ACCESS_FINE_LOCATION)
        } catch (_: Throwable) { false }
        return decide(fine, coarse, servicesOn(ctx), asked, rationale)
    }

    fun servicesOn(context: Context): Boolean = try {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
        // isLocationEnabled exists from API 28. Below that, either the GPS or the network provider
        // being on counts as enabled.
        if (android.os.Build.VERSION.SDK_INT >= 28) lm.isLocationEnabled
        else lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER) ||
            lm.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)
    } catch (_: Throwable) { true }

    /**
     * On any error, services count as on, so the state falls through to FINE or COARSE_ONLY.
     */
    fun markAsked(context: Context) {
        try {
            context.getSharedPreferences("elmetia_boot", android.content.Context.MODE_PRIVATE)
                .edit().putBoolean("asked_location_v2", true).apply()
        } catch (_: Throwable) { /* best-effort: never block the flow */ }
    }
}
