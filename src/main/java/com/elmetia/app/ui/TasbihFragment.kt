package com.elmetia.app.ui

import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.fragment.app.Fragment
import com.elmetia.app.R
import com.elmetia.app.data.Missions
import com.elmetia.app.databinding.FragmentTasbihBinding
import com.elmetia.app.tasbih.TasbihCounter
import com.elmetia.app.util.Haptics

/**
 * المسبحة — تضغط لتعدّ. اهتزاز عند المعالم، واختيار جملة.
 * التقدّم يحفظ محلياً لكل جملة.
 */
class TasbihFragment : Fragment() {

    private var _b: FragmentTasbihBinding? = null
    private val b get() = _b!!

    private val counter = TasbihCounter(0)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View { _b = FragmentTasbihBinding.inflate(inflater, container, false); return b.root }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        applyChosenFont(view)
        val prefs = requireContext().getSharedPreferences("", 0)

        val phrases = listOf(
            "" to "عدّاد حر",
            "istighfar" to "أستغفر الله",
            "subhan" to "سبحان الله",
            "hamd" to "الحمد لله",
            "akbar" to "الله أكبر"
        )
        var phrase = prefs.getString("phrase", "") ?: "" // لكل جملة سطر عدّاد مستقلّ
        if (phrases.none { it.first == phrase }) phrase = ""

        fun keyOf(p: String) = if (p.isEmpty()) "free_count" else "count_$p"
        fun load() {
            counter.reset()
            val saved = prefs.getInt(keyOf(phrase), 0)
            while (counter.count < saved) counter.tap()
            b.tasbihPhraseLabel.text = if (phrase.isEmpty()) "" else phrases.first { it.first == phrase }.second
            b.tasbihPhraseLabel.visibility = if (phrase.isEmpty()) View.GONE else View.VISIBLE
            refresh()
        }

        fun chips() {
            b.tasbihPhrases.removeAllViews()
            phrases.forEach { (p, label) ->
                val opt = RadioButton(requireContext(), null, 0, R.style.App_ChoiceChip).apply {
                    id = View.generateViewId(); text = label; tag = "keep_font"; isChecked = p == phrase
                    setOnClickListener { phrase = p; prefs.edit().putString("phrase", p).apply(); chips(); load() }
                }
                b.tasbihPhrases.addView(opt)
            }
        }

        chips()
        load()

        // لمسة واحدة على أي موضع من الشاشة تعدّ (الأزرار مستثناة بخصائصها الخاصة).
        val tap = View.OnClickListener {
            counter.tap()
            prefs.edit().putInt(keyOf(phrase), counter.count).apply()
            // يشارك في مهمة المسبحة.
            runCatching { Missions(requireContext()).counterTap(phrase) }
            Haptics.feedback(requireContext(), completedRound = counter.count % 33 == 0)
            if (counter.count % 33 == 0) runCatching {
                val ctx = requireContext().applicationContext
                Thread { runCatching { com.elmetia.app.remote.UsersApi.event(ctx, "") } }.start()
            }
            refresh()
        }
        b.tasbihTap.setOnClickListener(tap)
        b.root.setOnClickListener(tap)
        b.tasbihReset.setOnClickListener {
            counter.reset()
            prefs.edit().putInt(keyOf(phrase), 0).apply()
            it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            refresh()
        }
    }

    private fun refresh() {
        b.tasbihCount.text = TasbihCounter.arDigits(counter.count)
        b.tasbihMilestone.text = when {
            counter.count == 0 -> ""
            counter.count % 100 == 0 -> "ما شاء الله: ${TasbihCounter.arDigits(counter.count)}"
            counter.count % 33 == 0 -> "جولة كاملة: ${TasbihCounter.arDigits(counter.count)}"
            else -> ""
        }
    }

    override fun onDestroyView() { super.onDestroyView(); _b = null }
}
