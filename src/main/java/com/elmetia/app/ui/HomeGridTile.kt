package com.elmetia.app.ui

/** A Home grid tile: [icon], [label], an optional [badge] number (0 by
 *  default) and the [tap] action. */
data class Tile(val icon: Int, val label: String, val badge: Int = 0, val tap: () -> Unit)
