/*
 * Creates the clock and next-prayer widgets through Robolectric's AppWidgetManager shadow and
 * checks the texts in the views they render. Each test turns prayerAuto off before creating its
 * widget. names holds every label the next-prayer text may show, including the Friday name.
 */
package com.elmetia.app.prayer

import android.app.Application
import android.appwidget.AppWidgetManager
import android.widget.TextView
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.elmetia.app.R
import com.elmetia.app.data.SettingsStore
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrayerWidgetsTest {
    private val c = ApplicationProvider.getApplicationContext<Application>()
    private val widgets = shadowOf(AppWidgetManager.getInstance(c))
    private val names = setOf("الفجر", "الظهر", "العصر", "المغرب", "العشاء", "الجمعة")

    @Test
    fun theClockWidgetShowsTheTimeAndTheNextPrayer() {
        SettingsStore(c).prayerAuto = false
        // The shadow's createWidget runs the provider's update, so the clock's views are filled
        // without a separate refresh.
        val id = widgets.createWidget(ClockWidget::class.java, R.layout.widget_clock)
        val view = widgets.getViewFor(id)
        // One or two hour digits, a colon, then two minute digits.
        assertTrue(view.findViewById<TextView>(R.id.wc_time)!!.text.matches(Regex("\\d{1,2}:\\d{2}")))
        // Only the first space-separated word is checked against the names, so whatever text
        // follows it is not constrained.
        assertTrue(view.findViewById<TextView>(R.id.wc_next)!!.text.split(" ")[0] in names)
    }

    @Test
    fun theNextPrayerWidgetShowsTheComingPrayer() {
        SettingsStore(c).prayerAuto = false
        val id = widgets.createWidget(NextPrayerWidget::class.java, R.layout.widget_next_prayer)
        // refresh is called explicitly here before the view is read.
        NextPrayerWidget.refresh(c)
        assertTrue(widgets.getViewFor(id).findViewById<TextView>(R.id.widget_name)!!.text.toString() in names)
    }
}
