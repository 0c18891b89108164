package com.elmetia.app.remote

import java.io.File

/** One remote adhan voice backed by a local [file]. */
data class RemoteAudio(
    val id: String,
    val label: String,
    val use: String,
    val fajr: Boolean,
    val file: File,
)
