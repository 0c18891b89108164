package com.elmetia.app.ui

/** An Adhkar category card: its [title], category id [catId] and [icon]. */
data class Big(val title: String, val catId: String, val icon: Int)
