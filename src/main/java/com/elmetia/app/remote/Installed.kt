package com.elmetia.app.remote

/** Locally-installed entry persisted in the registry (the manifest entry + where its data file lives). */
class Installed(
    val id: String,
    val type: String,
    val version: Int,
    val sha256: String,
    val file: String,          // filename of the stored data file
    val label: String = "",
    val use: String = "notify",            // mirrors PackRef.use
    val fajr: Boolean = false,             // mirrors PackRef.fajr; default off
)
