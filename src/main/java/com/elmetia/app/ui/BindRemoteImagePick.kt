/*
 * Forwards each no-argument call to the held fragment's launchOwnerImagePick.
 */
package com.elmetia.app.ui

/** Launches the image chooser. */
internal class BindRemoteImagePick(private val fragment: RemindersFragment) : () -> Unit {
    override fun invoke() { fragment.launchOwnerImagePick() }
}
