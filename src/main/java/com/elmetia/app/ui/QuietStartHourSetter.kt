/*
 * No range check is made on hour; it is stored as given before refreshState runs.
 */
package com.elmetia.app.ui

/** Sets quiet-hours start hour, then refreshes the panel. */
private class QuietStartHourSetter(private val fragment: RemindersFragment) : (Int) -> Unit {
    override fun invoke(hour: Int) {
        fragment.settings.quietStartHour = hour
        fragment.refreshState()
    }
}
