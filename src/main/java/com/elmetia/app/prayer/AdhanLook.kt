package com.elmetia.app.prayer

// One Adhan card look: background (a top→bottom gradient), text colour, and a font.
data class AdhanLook(
    val bgStart: Int,   // top of the gradient
    val bgEnd: Int,     // bottom of the gradient
    val text: Int,      // prayer/time text colour
    val fontRes: Int,   // bundled font
)
