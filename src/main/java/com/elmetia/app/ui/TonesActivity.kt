/*
 * Builds one GlassButton per sound returned by Tones.sounds inside the list from the binding. A
 * tap disables that button and runs Tones.saveAsRingtone on a background thread with the
 * application context. The button is re-enabled on the UI thread once the call returns, and a
 * toast appears only when it reports failure. With no sounds, the hint carries the empty message
 * and the list stays empty.
 */
package com.elmetia.app.ui

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.elmetia.app.databinding.ActivityTonesBinding

/** «النغمات»: the owner's tones from [Tones]; a tap saves one as a ringtone. */
class TonesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyAppFont(this)
        val b = ActivityTonesBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.tonesToolbar.setNavigationOnClickListener { finish() }
        val sounds = Tones.sounds(this)
        // The hint is chosen once here; the list is not rebuilt later, so a change in Tones.sounds
        // needs the activity to be recreated.
        b.tonesHint.text = if (sounds.isEmpty()) "لا توجد نغمات الآن."
            else "اضغط على نغمة لتحفظها في نغمات هاتفك."
        for (s in sounds) {
            b.tonesList.addView(GlassButton(this).apply {
                text = s.name
                setOnClickListener {
                    // Disabling the button blocks a second save of the same tone while one is
                    // running; other tone buttons stay usable.
                    isEnabled = false
                    Thread {
                        // The application context, not the activity, is handed to the worker
                        // thread, so the save does not hold the activity.
                        val ok = Tones.saveAsRingtone(applicationContext, s)
                        runOnUiThread {
                            isEnabled = true
                            if (!ok) Toast.makeText(this@TonesActivity, "تعذّر حفظ النغمة.", Toast.LENGTH_LONG).show()
                        }
                    }.start()
                }
            }, LinearLayout.LayoutParams(-1, -2))
        }
        // Runs after every button is added, so the chosen font reaches the tone buttons too.
        applyChosenFont(b.root)
    }
}
