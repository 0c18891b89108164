/*
 * Defines a fixed set of reading page shades, each holding packed ARGB colors for the page
 * background, main ink and softer text, plus shared chrome colors.
 */
package com.elmetia.app.quran

/** Page shades for reading; unknown ids fall back to OFF_WHITE. */
object ReadingShades {
    const val CHROME = 0xFF2F6B45.toInt()
    const val CHROME_DARK = 0xFF235236.toInt()
    const val ON_CHROME = 0xFFF3E7C6.toInt()

    data class Shade(val id: String, val label: String, val page: Int, val ink: Int, val soft: Int)

    val OFF_WHITE = Shade("offwhite", "أوف وايت", 0xFFF6F1E7.toInt(), 0xFF1F1C18.toInt(), 0xFF5E574C.toInt())
    val CREAM = Shade("cream", "كريمي", 0xFFF6EEDC.toInt(), 0xFF2A241C.toInt(), 0xFF6B6154.toInt())
    val SKY = Shade("sky", "سماوي", 0xFFE8F1F6.toInt(), 0xFF16222A.toInt(), 0xFF4C5E68.toInt())
    val GREY = Shade("grey", "رمادي دافي", 0xFFE9E6E1.toInt(), 0xFF232323.toInt(), 0xFF5A5750.toInt())

    val ALL = listOf(OFF_WHITE, CREAM, SKY, GREY)
    /**
     * A null or unmatched id returns OFF_WHITE, so callers always get a shade.
     */
    fun byId(id: String?): Shade = ALL.find { it.id == id } ?: OFF_WHITE
}
