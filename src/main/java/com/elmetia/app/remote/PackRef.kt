package com.elmetia.app.remote

/** A pack advertised in the remote manifest. */
data class PackRef(
    val id: String,
    val type: String,
    val version: Int,
    val minApp: Int,
    val file: String,
    val sha256: String,
    val size: Int,
    val label: String = "",
    val use: String = "notify",
    val fajr: Boolean = false,             // default off
)
