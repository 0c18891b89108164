/*
 * Singleton no-argument callback with an empty body; invoking it does nothing.
 */
package com.elmetia.app.ui

internal object PrayerTimesActivitySimpleDialog1 : () -> Unit {
        override fun invoke() {}
    }
