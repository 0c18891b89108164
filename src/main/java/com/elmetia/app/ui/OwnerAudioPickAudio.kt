/*
 * Forwards each no-argument call to the held fragment's launchOwnerAudioPick.
 */
package com.elmetia.app.ui

/** Launches the audio chooser. */
internal class OwnerAudioPickAudio(private val fragment: RemindersFragment) : () -> Unit {
    override fun invoke() { fragment.launchOwnerAudioPick() }
}
