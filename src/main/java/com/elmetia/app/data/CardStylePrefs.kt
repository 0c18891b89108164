package com.elmetia.app.data

/**
 * Card styling options.
 *
 * - sizeKey: 既定は "story"
 */
data class CardStylePrefs(
    val themeKey: String = "night",
    val font: FontChoice = FontChoice.AMIRI,
    val textScale: Float = 1.0f,
    val sizeKey: String = "story",
    val showBrand: Boolean = true,
    val shareName: String = "",
    val nameColorKey: String = "",
    val ornamentKey: String = "",
    val stickers: String = "",
    val hideWatermark: Boolean = false,
    val bgKey: String = "",
    val nameScale: Float = 1.0f,
    val nameShift: Float = 0.0f,
    val dedication: String = "",
    val forExport: Boolean = false,
)
