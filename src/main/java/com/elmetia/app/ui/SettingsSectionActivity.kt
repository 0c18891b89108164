/*
 * Shows a single settings section on its own page. The section key arrives in the EXTRA_SECTION
 * intent extra, usually sent through open. onCreate maps the key to a toolbar title and hosts a
 * RemindersFragment, passing the same key in its arguments under the same name. The fragment is
 * only added on first creation so that a restored instance is not replaced.
 */
package com.elmetia.app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.elmetia.app.R
import com.google.android.material.appbar.MaterialToolbar

/**
 * Standalone page hosting a single settings section. It reuses
 * [RemindersFragment] as its content, passing the section as an argument;
 * this wrapper only adds its own Toolbar and picks an appropriate title.
 */
class SettingsSectionActivity : AppCompatActivity() {

    /**
     * The SECTION_* values are the strings that both the toolbar title switch and
     * RemindersFragment receive.
     */
    companion object {
        /** Extra: which section to show — a SECTION_* constant below. */
        const val EXTRA_SECTION = "section"
        const val SECTION_REMINDERS = "reminders"
        const val SECTION_READING = "reading"
        const val SECTION_SOUNDS = "sounds"
        const val SECTION_APPMSG = "appmsg"
        const val SECTION_PRAYER = "prayer"
        const val SECTION_QUIET = "quiet"
        const val SECTION_FONT = "font"
        const val SECTION_ABOUT = "about"
        const val SECTION_THEME = "theme"
        const val SECTION_VIBRATION = "vibration"

        /**
         * Unlike the launches in SettingsGrid, this start is not wrapped, so an exception from
         * startActivity reaches the caller.
         */
        fun open(ctx: Context, section: String) {
            ctx.startActivity(
                Intent(ctx, SettingsSectionActivity::class.java).putExtra(EXTRA_SECTION, section)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyAppFont(this)
        setContentView(R.layout.activity_settings_section)

        // A missing extra is treated as the reminders section.
        val section = intent.getStringExtra(EXTRA_SECTION) ?: SECTION_REMINDERS
        // Any key not listed here falls to the default title. For example, SECTION_VIBRATION,
        // SECTION_REMINDERS and an unknown string all get the same title as the reminders section.
        val title = when (section) {
            SECTION_READING -> "\u0627\u0644\u0642\u0631\u0627\u0621\u0629"
            SECTION_SOUNDS -> "\u0627\u0644\u0623\u0635\u0648\u0627\u062a"
            SECTION_APPMSG -> "\u0631\u0633\u0627\u0626\u0644 \u0627\u0644\u0646\u0638\u0627\u0645"
            SECTION_PRAYER -> "\u0627\u0644\u0635\u0644\u0627\u0629"
            SECTION_QUIET -> "\u0633\u0627\u0639\u0627\u062a \u0627\u0644\u0647\u062f\u0648\u0621"
            SECTION_FONT -> "\u0627\u0644\u062e\u0637"
            SECTION_ABOUT -> "\u0639\u0646 \u0627\u0644\u062a\u0637\u0628\u064a\u0642"
            SECTION_THEME -> "\u0627\u0644\u0645\u0638\u0647\u0631"
            else -> "\u0627\u0644\u062a\u0630\u0643\u064a\u0631\u0627\u062a"
        }
        findViewById<MaterialToolbar>(R.id.section_toolbar)!!.run {
            this.title = title
            // The navigation icon closes this page and returns to whatever launched it.
            setNavigationOnClickListener { finish() }
        }

        // After a configuration change, the fragment manager restores the previous fragment
        // itself. Replacing it again would discard that restored fragment and its state.
        if (savedInstanceState == null) {
            val f = RemindersFragment()
            f.arguments = Bundle().apply { putString(EXTRA_SECTION, section) }
            supportFragmentManager.beginTransaction()
                .replace(R.id.section_container, f).commit()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
    }
}
