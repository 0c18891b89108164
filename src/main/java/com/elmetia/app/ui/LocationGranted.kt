/*
 * Wraps the onGranted callback as a no-argument function that simply runs it.
 */
package com.elmetia.app.ui

internal class LocationGranted(private val onGranted: () -> Unit) : () -> Unit {
    override fun invoke() = onGranted()
}
