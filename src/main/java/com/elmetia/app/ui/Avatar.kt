/*
 * The account's avatar helpers: whether this device is signed in to an account, and a round
 * remote photo loaded into an ImageView through PostImage.
 */
package com.elmetia.app.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.widget.ImageView

import com.elmetia.app.remote.UsersApi

object Avatar {

    /** مسجّل بحساب على هذا الجهاز؟ */
    fun isSignedIn(ctx: Context): Boolean = UsersApi.isRegistered(ctx)

    /** صورة دائرية من رابط، مصغّرة لـ [size] بكسل. */
    fun remoteInto(url: String, into: ImageView, size: Int) {
        into.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(0x33D4AF37)
        }
        into.clipToOutline = true
        PostImage.load(url, into, size)
    }
}
