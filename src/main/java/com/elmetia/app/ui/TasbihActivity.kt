/*
 * Hosts TasbihFragment in a frame built in code, whose id is set so the fragment transaction can
 * target it.
 */
package com.elmetia.app.ui

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.elmetia.app.R

class TasbihActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val cv = FrameLayout(this)
        cv.id = R.id.tasbih_container
        setContentView(cv)
        // Runs only on first creation; after recreation the fragment manager restores the fragment
        // itself, and replacing it again would rebuild it.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.tasbih_container, TasbihFragment()).commit()
        }
        BottomNavHelper.attach(this)
    }
}
