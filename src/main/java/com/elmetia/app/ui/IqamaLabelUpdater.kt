/*
 * Calls iqamaLabel for each button's key with the new value, overwriting every button's text; the
 * list and map are only read.
 */
package com.elmetia.app.ui

/** Re-labels every button in [prevBtns] against [iqamaNames] for the given value. */
private class IqamaLabelUpdater(
    private val prevBtns: List<Pair<GlassButton, String>>,
    private val iqamaNames: Map<String, String>,
) : (String) -> Unit {
    override fun invoke(s: String) {
        prevBtns.forEach { (b, key) -> b.text = iqamaLabel(iqamaNames, key, s) }
    }
}
