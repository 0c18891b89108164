/*
 * Checks that every listed view-binding class can inflate its layout in a context themed with
 * R.style.ThemeOne. Each name becomes a generated binding class through reflection, so this list
 * is the only place a layout joins the check.
 */
package com.elmetia.app

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import androidx.test.core.app.ApplicationProvider
import androidx.viewbinding.ViewBinding
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each binding class inflates its layout under the app theme: every bound id is there with its view class. */
@RunWith(RobolectricTestRunner::class)
class LayoutsInflateTest {
    /**
     * Names are given without the Binding suffix. A misspelt or removed layout fails at
     * Class.forName with ClassNotFoundException, before any assertion runs.
     */
    private val bindings = listOf(
        "ActivityAdhanAlert", "ActivityCategory", "ActivityFollow", "ActivityItemDetail", "ActivityMain",
        "ActivityMessages", "ActivityPrayerTimes", "ActivityPublicProfile", "ActivityReader",
        "ActivitySettingsSection", "ActivityThread", "ActivityTones", "ActivityWallpaperPreview",
        "ActivityWallpapers", "FragmentFavorites", "FragmentHome", "FragmentRadio", "FragmentReminders", "FragmentTasbih",
        "ItemCategory", "ItemCategoryTile", "ItemDikr", "ItemPrayerRow", "ItemSpinner", "ItemSpinnerDropdown",
        "ItemWallpaper", "ViewBottomNav", "WidgetClock", "WidgetNextPrayer",
    )

    @Test
    fun eachBindingInflatesItsLayout() {
        // Wrapping the application context in ThemeOne makes theme attributes that the layouts
        // refer to resolve against the app theme.
        val inflater = LayoutInflater.from(ContextThemeWrapper(ApplicationProvider.getApplicationContext(), R.style.ThemeOne))
        for (name in bindings) {
            val cls = Class.forName("com.elmetia.app.databinding.${name}Binding")
            // Calls the static inflate(LayoutInflater) that view binding generates. An inflation
            // error surfaces wrapped in InvocationTargetException.
            val binding = cls.getMethod("inflate", LayoutInflater::class.java).invoke(null, inflater) as ViewBinding
            assertNotNull(name, binding.root)
        }
    }
}
