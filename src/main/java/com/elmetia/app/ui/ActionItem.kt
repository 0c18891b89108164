package com.elmetia.app.ui

// A tappable action: an icon and a label, with the callback fired on tap.
class ActionItem(
    val icon: Int,
    val label: String,
    val tap: () -> Unit,
)
