/*
 * Declares the default app theme number and private night-mode logging state.
 */
@file:JvmName("StoresKt")

package com.elmetia.app.data

const val DEFAULT_APP_THEME = 6

// Последний режим ночной темы, записанный в лог.
private var lastLoggedNightMode = Int.MIN_VALUE
