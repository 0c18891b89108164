/*
 * Dialog click listener that forwards its captured index, activity, values, label, shared
 * selection holder and item list, plus the dialog and the clicked position, to
 * PrayerTimesActivity.handleDialogClick.
 */
package com.elmetia.app.ui

import android.content.DialogInterface
import kotlin.jvm.internal.Ref

class MinutesChoiceClick(
    val index: Int,
    val activity: PrayerTimesActivity,
    val baseValue: Int,
    val extraValue: Int,
    val label: String,
    val selected: Ref.IntRef,
    val items: List<*>
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        PrayerTimesActivity.handleDialogClick(index, activity, baseValue, extraValue, label, selected, items, dialog, which)
    }
}
