/*
 * Opens two screens under Robolectric. The adhan alert must title itself with the line AdhanLooks
 * gives for the prayer name passed in its intent extra. The permissions screen must list a card
 * for each permission and request location when that card is tapped.
 */
package com.elmetia.app.ui

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.TextView
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.elmetia.app.R
import com.elmetia.app.prayer.AdhanLooks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrayerAlertScreensTest {

    @Test
    fun theAdhanAlertShowsThePrayersLine() {
        val i = Intent(ApplicationProvider.getApplicationContext(), AdhanAlertActivity::class.java)
            .putExtra("prayer_name", "المغرب")
        val a = Robolectric.buildActivity(AdhanAlertActivity::class.java, i).setup().get()
        assertEquals(AdhanLooks.lineFor("المغرب"), a.findViewById<TextView>(R.id.alert_title)!!.text)
    }

    @Test
    fun thePermissionsScreenListsEachPermissionAndAsksForTheTappedOne() {
        val a = Robolectric.buildActivity(PermissionsActivity::class.java).setup().get()
        val found = ArrayList<View>()
        a.window.decorView.findViewsWithText(found, "الموقع", View.FIND_VIEWS_WITH_TEXT)
        // The label's parent is taken as the tappable card, so the click below goes to the row
        // rather than its text.
        val card = found.first { (it as TextView).text == "الموقع" }.parent as View
        listOf("الإشعارات", "المنبّهات والتذكيرات", "عدم الإزعاج", "توفير البطارية").forEach { label ->
            val l = ArrayList<View>()
            a.window.decorView.findViewsWithText(l, label, View.FIND_VIEWS_WITH_TEXT)
            assertTrue(label, l.isNotEmpty())
        }
        card.performClick()
        // lastRequestedPermission holds the activity's most recent permission request, and the
        // location card must have asked for fine location.
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(a).lastRequestedPermission.requestedPermissions)
    }
}
