/*
 * Holds what the app opens up, computed once when the object is built. Only the activation flag
 * reads stored state, from the activated packs; every other count, range and flag is a fixed
 * value. The background groups are derived from the round count, so the two stay in step.
 */
package com.elmetia.app.data

import android.content.Context

/**
 * What the app currently opens up: activation state, counts, and the colour,
 * ornament, font and background choices the screens read.
 */
class Unlocks(context: Context) {
    /** True when the activated packs include "all". */
    val activated: Boolean = Activation.packs(context).contains("all")

    val days = 10
    /**
     * The bgGroups initializer below reads this value, so changing it also changes which
     * background groups are offered.
     */
    val rounds = 2

    val cards = 999

    /** Colour keys you can use — every base colour plus every colour in the order list. */
    val colourKeys: List<String> = (Missions.BASE_COLOURS + Missions.COLOUR_ORDER).distinct()

    /** Ornaments & fonts: all open. */
    val ornamentCount = 20
    val fontCount = 6
    /**
     * True for 0 through 19 only; for example, -1 or 20 give false. The bound matches
     * ornamentCount, and fontOpen below uses the same pattern with fontCount.
     */
    fun ornamentOpen(i: Int): Boolean = i in 0 until 20
    fun fontOpen(i: Int): Boolean = i in 0 until 6
    val ornamentsOpenCount = 20
    val fontsOpenCount = 6

    /** Always on. */
    val stickers = true
    val watermark = true

    /** Background groups for the current round count. */
    val bgGroups = Missions.backgroundGroups(rounds)
}
