/*
 * No-argument callback that calls the activity's loadServerProfile again with the box, the dp
 * converter and the four Int values captured at construction.
 */
package com.elmetia.app.ui

import android.widget.LinearLayout

internal class RetryServerProfile(private val activity: ProfileActivity, private val box: LinearLayout,
                                  private val dp: (Float) -> Int, private val ink: Int,
                                  private val softInk: Int, private val gold: Int, private val ground: Int) : () -> Unit {
        override fun invoke() { activity.loadServerProfile(box, dp, ink, softInk, gold, ground) }
    }
