/*
 * Builds a gender and reminder-voice panel inside the reminders settings screen at runtime, and
 * keeps its chips coloured to match the stored settings. installVoicePanel creates the views once,
 * saves references in the panel fields, inserts the panel before the switchIqama row and then
 * calls paintVoicePanel. Chip taps go to setPanelGender or setPanelVoice, and setPanelGender
 * repaints through paintVoicePanel. Painting reads SettingsStore and the effective gender every
 * time, so the panel shows stored values, not the history of taps. Companion helpers take the
 * fragment as a parameter to toggle visibility, open links and sections, and style one chip.
 */
package com.elmetia.app.ui

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.elmetia.app.data.Activation
import com.elmetia.app.data.OwnerGate
import com.elmetia.app.data.SettingsStore
import com.elmetia.app.databinding.FragmentRemindersBinding
import com.elmetia.app.remind.NightTatar

class RemindersFragment : Fragment() {

    /**
     * Nullable, so installVoicePanel can stop early through the safe call when no binding is held.
     */
    private var _b: FragmentRemindersBinding? = null

    // عناصر لوحة النوع وصوت التذكيرات المبنية برمجياً.
    private var voicePanelId = 0
    /**
     * Assigned once by installVoicePanel and read by paintVoicePanel. They are all null until the
     * panel is built, so painting before that does nothing through the null-safe calls.
     */
    private var panelTypeValue: TextView? = null
    private var panelGenderMale: TextView? = null
    private var panelGenderFemale: TextView? = null
    private var panelVoiceGroup: LinearLayout? = null
    private var panelVoiceMale: TextView? = null
    private var panelVoiceFemale: TextView? = null
    private var panelNote: TextView? = null

    /**
     * يبني لوحة النوع وصوت التذكيرات ويُدرجها في حاوية الإعدادات قبل مفتاح
     * الإقامة، مرة واحدة فقط (يُعرف وجودها بالوسم "voice_panel").
     */
    private fun installVoicePanel() {
        // The outer catch swallows every failure, so a missing view or a theme problem leaves the
        // screen without the panel instead of crashing it.
        try {
            // The scroll view's first child is taken as the container. With no binding, or no
            // child, the method returns before building anything.
            val bodyView = _b?.settingsScroll?.getChildAt(0) ?: return
            val body = bodyView as? ViewGroup ?: return
            // The "voice_panel" tag turns a second call into a no-op, so the panel is never
            // inserted twice.
            if (body.findViewWithTag<View>("voice_panel") != null) return
            val ctx = requireContext()
            val d = resources.displayMetrics.density
            // Converts dp to whole pixels by truncation; at density 2.75, dp(18f) is 49.5 and
            // becomes 49.
            fun dp(v: Float) = (v * d).toInt()
            // لون من سمة التطبيق، وإلا اللون الاحتياطي.
                fun theme(attr: Int, fallback: Int): Int = try {
                    val tv = TypedValue()
                    if (ctx.theme.resolveAttribute(attr, tv, true)) {
                        if (tv.resourceId != 0) ContextCompat.getColor(ctx, tv.resourceId) else tv.data
                    } else fallback
                } catch (_: Throwable) { fallback }
            val instrColor = theme(
                com.google.android.material.R.attr.colorOnBackground, 0xFF1B1B1B.toInt()
            )
            val mutedColor = theme(
                com.google.android.material.R.attr.colorOnSurfaceVariant, 0xFF40534B.toInt()
            )

            fun label(t: String, sp: Float, c: Int, padBottomDp: Float): TextView =
                TextView(ctx).apply {
                    text = t
                    textSize = sp
                    setTextColor(c)
                    setPadding(0, 0, 0, dp(padBottomDp))
                }
            // All chips share one look, and the 8dp end margin spaces neighbouring chips. Each tap
            // handler is wrapped, so an exception it throws never reaches the click dispatch.
            fun chip(t: String, onTap: () -> Unit): TextView =
                TextView(ctx).apply {
                    text = t; textSize = 15f; gravity = Gravity.CENTER
                    setPadding(dp(18f), dp(10f), dp(18f), dp(10f))
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { marginEnd = dp(8f) }
                    setOnClickListener { try { onTap() } catch (_: Throwable) { } }
                }

            val panel = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                tag = "voice_panel"
                id = View.generateViewId()
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                )
                setPadding(0, dp(20f), 0, dp(4f))
            }
            // Keeps the generated id of the panel that is about to be inserted.
            voicePanelId = panel.id

            panel.addView(label("النوع", 15f, mutedColor, 6f))
            // القيمة الحالية للنوع.
            panelTypeValue = TextView(ctx).apply {
                textSize = 16f
                setTextColor(instrColor)
                setPadding(0, 0, 0, dp(6f))
            }
            panel.addView(panelTypeValue)
            val gRow = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.START
            }
            val gMale = chip("ذكر") { setPanelGender("male") }
            val gFemale = chip("أنثى") { setPanelGender("female") }
            gRow.addView(gMale); gRow.addView(gFemale)
            panel.addView(gRow)
            panelGenderMale = gMale; panelGenderFemale = gFemale
            // صف اختيار النوع لا يظهر إلا حين تكون بوابة المالك مفتوحة.
            try {
                // Gender-row visibility is decided only at build time, from OwnerGate. If the
                // check throws, the row stays hidden, and paintVoicePanel never changes it
                // afterwards.
                gRow.visibility = if (OwnerGate.isOpen(ctx)) View.VISIBLE else View.GONE
            } catch (_: Throwable) { gRow.visibility = View.GONE }
            panel.addView(label(
                "النوع بيغيّر شكل التطبيق وبعض المحتوى.",
                12f, mutedColor, 14f
            ))

            // صوت التذكيرات: أنثى أو رجالي.
            val vGroup = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            vGroup.addView(label("صوت التذكيرات", 15f, mutedColor, 6f))
            val vRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.START }
            // The female chip passes false and the male chip passes true, matching
            // voiceMaleNarrator, which paintVoicePanel treats as true for the male voice.
            val vFemale = chip("أنثى") { setPanelVoice(false) }
            val vMale = chip("رجالي") { setPanelVoice(true) }
            vRow.addView(vFemale); vRow.addView(vMale)
            vGroup.addView(vRow)
            vGroup.addView(label(
                "التذكيرات بتجيلك بصوت أنثى، وتقدري تسمعيها بصوت رجالي وترجعي في أي وقت.",
                12f, mutedColor, 14f
            ))
            panel.addView(vGroup)
            panelVoiceGroup = vGroup
            panelVoiceFemale = vFemale; panelVoiceMale = vMale

            // سطر ملاحظة مخفي مبدئياً.
            val note = label("", 13f, instrColor, 2f)
            note.visibility = View.GONE
            panel.addView(note)
            panelNote = note

            // تُدرج اللوحة قبل مفتاح الإقامة إن وُجد، وإلا في آخر الحاوية.
            val anchor = try { body.indexOfChild(b.switchIqama) } catch (_: Throwable) { -1 }
            if (anchor >= 0) body.addView(panel, anchor) else body.addView(panel)
            // Painting comes last because it reads the panel fields assigned above.
            paintVoicePanel()
        } catch (_: Throwable) { /* تصميم إضافي — لا يُسقط اللوحة */ }
    }

    /** يُلوّن اللوحة حسب النوع الحالي وصوت التذكيرات المختار. */
    private fun paintVoicePanel() {
        // When the fragment has no attached context, or SettingsStore cannot be created, nothing
        // is repainted.
        val ctx = context ?: return
        val s = try { SettingsStore(ctx) } catch (_: Throwable) { return }
        // Same lookup as theme() in installVoicePanel; the result is the text colour for
        // unselected chips.
        val instrColor = try {
            val tv = TypedValue()
            if (ctx.theme.resolveAttribute(
                    com.google.android.material.R.attr.colorOnSurfaceVariant, tv, true)) {
                if (tv.resourceId != 0) ContextCompat.getColor(ctx, tv.resourceId) else tv.data
            } else 0xFF40534B.toInt()
        } catch (_: Throwable) { 0xFF40534B.toInt() }
        val accent = 0xFF1B6B45.toInt()
        val density = resources.displayMetrics.density

        // The gender comes from effectiveGender, not straight from s.gender. Any value other than
        // "female" or "male" shows the not-set text and leaves both gender chips unselected.
        val gt = SettingsStore.effectiveGender(ctx)
        try {
            panelTypeValue?.text = if (gt == "female") "أنثى"
                else if (gt == "male") "ذكر"
                else "لم يُحدَّد بعد"
        } catch (_: Throwable) { }
        paintVoicePanelPaint(instrColor, density, accent, panelGenderMale, gt == "male") // الشكل الذكر
        paintVoicePanelPaint(instrColor, density, accent, panelGenderFemale, gt == "female") // الشكل الأنثوي

        // صوت التذكيرات لا يظهر إلا للنوع أنثى.
        val showVoiceGroup = gt == "female"
        panelVoiceGroup?.visibility = if (showVoiceGroup) View.VISIBLE else View.GONE
        // Exactly one voice chip is selected: the female chip when voiceMaleNarrator is false, the
        // male chip when it is true.
        paintVoicePanelPaint(instrColor, density, accent, panelVoiceFemale, !s.voiceMaleNarrator)
        paintVoicePanelPaint(instrColor, density, accent, panelVoiceMale, s.voiceMaleNarrator)
    }

    /**
     * يحفظ النوع المختار من اللوحة؛ وإن لم تكن بوابة المالك مفتوحة يحفظه
     * نوعاً للحساب أيضاً ويُكمل في الخلفية.
     */
    private fun setPanelGender(value: String) {
        // A tap on a detached fragment is ignored.
        val ctx = context ?: return
        try {
            val s = SettingsStore(ctx)
            // gender is always written; accountGender is written as well only when OwnerGate
            // reports closed.
            s.gender = value
            val notOwner = !OwnerGate.isOpen(ctx)
            if (notOwner) {
                s.accountGender = value
            }
            // The repaint comes after the writes so paintVoicePanel reads the new value; sayPanel
            // then reports the change.
            paintVoicePanel()
            sayPanel(if (value == "female") "تم التغيير إلى: أنثى." else "تم التغيير إلى: ذكر.")
            if (notOwner) {
                val appCtx = ctx.applicationContext
                Thread {
                    try { SettingsStore(appCtx).accountGender = value } catch (_: Throwable) { }
                }.start()
            }
        } catch (_: Throwable) { }
    }

    companion object {
        /**
         * Equal-width row cell: zero width with weight 1 makes siblings share the row evenly. At
         * density 3 the end margin is 24 px.
         */
        private fun onViewCreatedCell(density: Float) =
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginEnd = (8 * density).toInt()
            }

        /**
         * Always shows the interval group. The hint is set inside its own try, so a failure there
         * still leaves the group visible.
         */
        private fun onViewCreatedApplyVoiceMode(fragment: RemindersFragment) {
            fragment.b.voiceIntervalGroup.visibility = View.VISIBLE
            try {
                fragment.b.voiceIntervalHint.visibility = View.VISIBLE
                fragment.b.voiceIntervalHint.text =
                    "الفواصل الأقل من ١٥ دقيقة تعمل بتنبيه دقيق، وقد تتأخر قليلًا إذا فرض النظام توفيرًا قويًا للبطارية."
            } catch (_: Throwable) { }
        }

        /**
         * tatarState is visible only while NightTatar reports not ready.
         */
        private fun onViewCreatedShowTatarState(fragment: RemindersFragment) {
            val ready = NightTatar.isReady(fragment.requireContext())
            fragment.b.tatarState.visibility =
                if (ready) View.GONE else View.VISIBLE
        }

        /**
         * Posting runs the scroll after the current layout pass, when positions are settled. The
         * 16 offset is in raw pixels: a target top of 10 gives -6, which is clamped to 0.
         */
        private fun onViewCreatedJump(fragment: RemindersFragment, target: View) {
            fragment.b.settingsScroll.post {
                val y = fragment.topOf(target) - 16
                fragment.b.settingsScroll.smoothScrollTo(0, y.coerceAtLeast(0))
            }
        }

        /** يفتح قسم الإعدادات المطلوب. */
        private fun onViewCreatedOpen(fragment: RemindersFragment, section: String) {
            SettingsSectionActivity.open(fragment.requireContext(), section)
        }

        /**
         * Unlike theme() in installVoicePanel, this has no fallback. When the attribute does not
         * resolve, tv.data is returned as it stands.
         */
        private fun onViewCreatedColor(fragment: RemindersFragment, attr: Int): Int {
            val tv = TypedValue()
            fragment.requireContext().theme.resolveAttribute(attr, tv, true)
            return if (tv.resourceId != 0) ContextCompat.getColor(fragment.requireContext(), tv.resourceId)
            else tv.data
        }

        /**
         * Shows or hides all five activation views together, so they always share one state.
         */
        private fun onViewCreatedSetPanelVisible(fragment: RemindersFragment, visible: Boolean) {
            val v = if (visible) View.VISIBLE else View.GONE
            fragment.b.activationTitle.visibility = v
            fragment.b.activationCode.visibility = v
            fragment.b.btnActivate.visibility = v
            fragment.b.activationStatus.visibility = v
            fragment.b.jumpCodes.visibility = v
        }

        /**
         * The default choice shows the fixed text "إيقاف". Any other label is looked up in the
         * map, falling back to the label itself. Example: with labels {"a" to "X"} and default
         * "b", label "b" gives "إيقاف", "a" gives "X" and "z" gives "z".
         */
        internal fun onViewCreatedIqamaLabel(labels: Map<String, String>, label: String, default: String): String {
            return if (default == label) "إيقاف"
            else labels[label] ?: label
        }

        /** يربط الصف بفتح الرابط، ويخفيه إن لم يوجد رابط. */
        private fun onViewCreatedOpenLink(fragment: RemindersFragment, row: View, url: String?) {
            // A null url hides the row and attaches no listener.
            if (url == null) {
                row.visibility = View.GONE; return
            }
            row.setOnClickListener {
                try {
                    fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (_: Exception) {
                    Toast.makeText(fragment.requireContext(), "لا يوجد تطبيق على الجهاز يفتح هذا الرابط.", Toast.LENGTH_SHORT).show()
                }
            }
        }

        /**
         * Status text is set only when Activation reports "all"; otherwise it is cleared to an
         * empty string.
         */
        private fun onViewCreatedShowActivation(fragment: RemindersFragment) {
            fragment.b.activationStatus.text =
                if (Activation.has(fragment.requireContext(), "all"))
                    "لوحة التحكم مفعَّلة على هذا الجهاز — لها أيقونتها الخاصة بجانب التطبيق."
                else ""
        }

        /**
         * RemoteSettingsUi receives two callbacks: one refreshes the activation status and the
         * other repaints the voice panel.
         */
        private fun onViewCreatedBindRemote(fragment: RemindersFragment) {
            RemoteSettingsUi.bind(
                fragment.requireContext(),
                fragment.b.remoteEnabled,
                fragment.b.remoteStatus,
                fragment.b.remoteOwnerBox,
                { onViewCreatedShowActivation(fragment) },
                { fragment.paintVoicePanel() },
                false,
            )
        }

        /** يُلوّن حبّة: المختار مملوء، وغير المختار مطوّق ومفرغ. */
        private fun paintVoicePanelPaint(
            textOff: Int,
            d: Float,
            selBg: Int,
            tv: TextView?,
            selected: Boolean
        ) {
            // A null chip, meaning the panel was never built, is skipped.
            tv ?: return
            tv.setTextColor(if (selected) 0xFFFFFFFF.toInt() else textOff)
            // A selected chip gets white text on a solid selBg fill with a matching stroke. An
            // unselected chip gets textOff text, a transparent fill and a stroke whose alpha byte
            // is 0x55. At density 3 the corner radius is 42 px, and the stroke is 1.2×3 = 3.6,
            // truncated to 3 px.
            val bg = GradientDrawable().apply {
                cornerRadius = 14f * d
                setColor(if (selected) selBg else 0x00000000)
                setStroke((1.2f * d).toInt(), if (selected) selBg else 0x5540534B)
            }
            tv.background = bg
        }
    }
}
