/*
 * No-argument callback whose invoke has an empty body, so calling it has no effect.
 */
package com.elmetia.app.ui

internal object TestAdhanOk : () -> Unit {
    override fun invoke() {
    }
}
