package com.elmetia.app.prayer

/** A named place with coordinates. */
data class City(val name: String, val lat: Double, val lng: Double)
