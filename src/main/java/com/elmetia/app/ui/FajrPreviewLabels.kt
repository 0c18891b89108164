/*
 * For every stored button and its previous name, sets the button text from onCreateFajrText, given
 * the name map, that button, its previous name and the newly chosen name.
 */
package com.elmetia.app.ui

/**
 * يحدّث نصوص أزرار الفجر السابقة عند تغيّر الاسم المختار.
 */
internal class FajrPreviewLabels(
    private val fajrPrevBtns: List<kotlin.Pair<GlassButton, String>>,
    private val fajrNames: Map<GlassButton, String>
) : (String) -> Unit {
    override fun invoke(fajrName: String) {
        for ((btn, prevName) in fajrPrevBtns) {
            btn.text = PrayerTimesActivity.onCreateFajrText(fajrNames, btn, prevName, fajrName)
        }
    }
}
