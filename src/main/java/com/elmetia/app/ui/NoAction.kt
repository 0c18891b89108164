/*
 * Singleton no-argument callback with an empty body; invoking it does nothing.
 */
package com.elmetia.app.ui

internal object NoAction : () -> Unit {
        override fun invoke() {}
    }
