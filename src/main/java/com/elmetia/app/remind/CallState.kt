/*
 * Tells whether a phone or VoIP call is going on (the audio mode, no phone permission needed), and
 * whether a voice clip should stay muted now: during a call, or, when the user asked for it, while
 * other audio plays.
 */
package com.elmetia.app.remind

import android.content.Context
import android.media.AudioManager
import com.elmetia.app.data.SettingsStore

object CallState {
    fun inCall(ctx: Context): Boolean {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return false
        return am.mode == AudioManager.MODE_IN_CALL || am.mode == AudioManager.MODE_IN_COMMUNICATION
    }

    fun muteVoice(ctx: Context): Boolean {
        if (inCall(ctx)) return true
        if (!SettingsStore(ctx).muteWhenMediaPlaying) return false
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return false
        return am.isMusicActive
    }
}
