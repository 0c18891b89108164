package com.elmetia.app.card

/** A visual theme for the generated cards. All colors are ARGB ints. */
data class CardTheme(
    val key: String,
    val label: String,
    val bgStart: Int,
    val bgEnd: Int,
    val text: Int,
    val accent: Int,
    val patternAlpha: Int,
)
