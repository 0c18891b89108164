/*
 * Calls iqamaLabel for each button's key with the new value, overwriting every button's text; the
 * list and map are only read.
 */
package com.elmetia.app.ui

/** Re-labels every button in [prevBtns] against [iqamaNames] for the given value. */
internal class IqamaLabelUpdater(
    private val prevBtns: List<Pair<GlassButton, String>>,
    private val iqamaNames: Map<String, String>,
) : (String) -> Unit {
    override fun invoke(s: String) {
        prevBtns.forEach { (b, key) -> b.text = iqamaLabel(iqamaNames, key, s) }
    }
}

/** An iqama preview button's text: "إيقاف" while its own clip [key] plays ([s]), else its name. */
internal fun iqamaLabel(names: Map<String, String>, key: String, s: String): String =
    if (s == key) "إيقاف" else names[key] ?: key
