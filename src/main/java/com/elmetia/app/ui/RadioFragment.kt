/*
 * Shows a radio screen that lists streaming stations as coloured cards, starts or stops playback
 * through RadioService's shared static state, and drives a sleep-timer panel and a volume slider.
 * onViewCreated styles the views, builds the station rows from stations() and wires the sleep and
 * volume controls. onStart subscribes to service state changes and starts a one-second tick that
 * repaints the countdown; onStop unsubscribes and cancels it. Every state change flows through
 * render, which rewrites the status line and, through updateButtons, the play or stop word on each
 * row. Most view work sits in catch-all blocks, so a failure leaves the screen as it was instead
 * of crashing.
 */
package com.elmetia.app.ui

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.elmetia.app.data.SettingsStore
import com.elmetia.app.databinding.FragmentRadioBinding
import com.elmetia.app.radio.RadioService
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView

class RadioFragment : Fragment() {

    /**
     * The binding exists only between onCreateView and onDestroyView, and reading b outside that
     * window throws, so every delayed callback checks _b first.
     */
    private var _b: FragmentRadioBinding? = null
    private val b get() = _b!!
    /**
     * Label under the status line, created once in buildStations; while it is null,
     * refreshNowPlaying returns at once.
     */
    private var nowLine: TextView? = null
    /**
     * Generation counter: each refresh increments it, so a background result that arrives after a
     * newer request has started is thrown away.
     */
    private var nowToken = 0
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every second only while the binding exists; onStop also removes it, so it
     * never runs while the fragment is stopped.
     */
    private val tick = object : Runnable {
        override fun run() { renderSleep(); if (_b != null) ui.postDelayed(this, 1000) }
    }
    // ─── مؤقّت النوم ────────────────────────────
    // يعرض العدّ التنازلي لإيقاف الراديو بعد المدّة المختارة مع زرّ إلغاء،
    // وصيغة الوقت المتبقّي من RadioSleep.
    private fun renderSleep() {
        val b = _b ?: return
        try {
            val end = com.elmetia.app.radio.RadioService.sleepEndAt
            val rem = end - android.os.SystemClock.elapsedRealtime()
            // The timer counts as active only when an end time is set, that time is still ahead on
            // the elapsedRealtime clock, and the service is not stopped; for example, end 600000
            // with now 540000 leaves rem 60000 ms to format.
            val active = end != 0L && rem > 0L &&
                com.elmetia.app.radio.RadioService.state != "stopped"
            b.txtSleepCountdown.text = if (active)
                "سيتوقف الراديو بعد " + com.elmetia.app.radio.RadioSleep.format(rem)
            else ""
            b.btnSleepCancel.visibility = if (active) View.VISIBLE else View.GONE
        } catch (_: Throwable) {}
    }

    /**
     * Refuses to arm the timer while nothing plays and writes a prompt into the countdown line
     * instead. Otherwise it hands the minutes to the service and repaints at once rather than
     * waiting for the next tick. Any integer typed in the custom dialog reaches here unchanged;
     * the 1 to 720 range appears only in the hint.
     */
    private fun startSleep(min: Int) {
        try {
            if (com.elmetia.app.radio.RadioService.state == "stopped") {
                b.txtSleepCountdown.text = "شغّل الراديو أولًا لتضبط المؤقت."
                return
            }
            com.elmetia.app.radio.RadioService.setSleepTimer(requireContext(), min)
            renderSleep()
        } catch (_: Throwable) {}
    }

    /**
     * Pairs each station id with its play button; buildStations rebuilds it and updateButtons
     * reads it to relabel the live row.
     */
    private val rowButtons = mutableListOf<Pair<String, MaterialButton>>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _b = FragmentRadioBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        applyChosenFont(view)
        // At this point rowButtons is still empty, so only the status text updates; buildStations
        // calls updateButtons again once the rows exist.
        render(RadioService.state)
        buildStations()
        // نُلوّن عنوان مؤقّت النوم والعدّ التنازلي صراحةً، ثمّ نمرّ على باقي
        // النصوص (عدا الأزرار) بلون فاتح تحت try/catch لا يكسر الواجهة.
        try {
            val ivory = 0xFFEAF2F5.toInt()
            b.txtSleepTitle.setTextColor(ivory)
            b.txtSleepCountdown.setTextColor(ivory)
            fun walk(v: View) {
                if (v is TextView && v !is Button) v.setTextColor(ivory)
                if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
            walk(view)
        } catch (_: Throwable) {}
        // أزرار مؤقّت النوم: هوامش ٧ض من كلّ جهة
        try {
            // 7 dp becomes pixels through the density, so at density 2.0 each side gets 14 px.
            val m = (7f * resources.displayMetrics.density).toInt()
            for (row in listOf(b.btnSleep15, b.btnSleep30, b.btnSleep45, b.btnSleep60)) {
                // Margins are set only when the parent supplies margin-capable params, and
                // reassigning layoutParams makes the change take effect.
                val lp = row.layoutParams as? ViewGroup.MarginLayoutParams
                if (lp != null) { lp.setMargins(m, m, m, m); row.layoutParams = lp }
            }
        } catch (_: Throwable) {}
        b.btnSleep15.text = "١٥ دقيقة"
        b.btnSleep30.text = "٣٠ دقيقة"
        b.btnSleep45.text = "٤٥ دقيقة"
        b.btnSleep60.text = "٦٠ دقيقة"
        b.btnSleep15.setOnClickListener { startSleep(15) }
        b.btnSleep30.setOnClickListener { startSleep(30) }
        b.btnSleep45.setOnClickListener { startSleep(45) }
        b.btnSleep60.setOnClickListener { startSleep(60) }
        b.btnSleepCustom.setOnClickListener {
            try {
                // The field accepts digits only; empty or unparsable input gives null in the
                // positive handler, so nothing starts.
                val input = android.widget.EditText(requireContext()).apply {
                    inputType = android.text.InputType.TYPE_CLASS_NUMBER
                    hint = "عدد الدقائق (١ إلى ٧٢٠)"
                }
                com.google.android.material.dialog.MaterialAlertDialogBuilder(requireContext())
                    .setTitle("مؤقت النوم")
                    .setView(input)
                    .setPositiveButton("ابدأ") { _, _ ->
                        input.text.toString().trim().toIntOrNull()?.let { startSleep(it) }
                    }
                    .setNegativeButton("إلغاء", null)
                    .show()
            } catch (_: Throwable) {}
        }
        b.btnSleepCancel.setOnClickListener {
            try {
                com.elmetia.app.radio.RadioService.cancelSleepTimer(requireContext())
                renderSleep()
            } catch (_: Throwable) {}
        }
        // شريط صوت الراديو: يُحفظ ويُطبَّق فورًا حين يحرّكه المستخدم.
        val store = SettingsStore(requireContext())
        // The slider starts from the stored "radio" volume. Only drags by the user (fromUser) are
        // saved and pushed to the service, so this programmatic assignment writes nothing back.
        b.volRadio.value = store.volume("radio")
        b.volRadio.addOnChangeListener { _, value, fromUser ->
            if (fromUser) {
                store.setVolume("radio", value)
                RadioService.applyUserVolume(value)
            }
        }
    }

    /**
     * A station's colour is not stored with it; stations() picks the colour from the station's
     * final position in the list.
     */
    private data class Station(val id: String, val label: String, val url: String, val colour: Int)

    /**
     * قائمة محطّات الراديو: المحطّات المدمجة مع تعديلات المحتوى البعيد
     * ومحطّاته الإضافيّة، مرتّبةً ومُلوّنةً من لوحة الألوان.
     */
    private fun stations(): List<Station> {
        /**
         * Colours are reused by index modulo 8, so the ninth station gets the first colour again.
         */
        val palette = intArrayOf(
            0xFF1F5F4A.toInt(), 0xFF2C4F8A.toInt(), 0xFF7A3B5E.toInt(), 0xFF8A4B1E.toInt(),
            0xFF2E6B73.toInt(), 0xFF5A4A9A.toInt(), 0xFF8A3A2E.toInt(), 0xFF4A5A1F.toInt()
        )
        return RadioService.stations()
            .mapIndexed { i, t -> Station(t.first, t.second, t.third, palette[i % palette.size]) }
    }

    /**
     * The view list and rowButtons are cleared together, which keeps buttons and rows in step each
     * time this runs.
     */
    private fun buildStations() {
        val ctx = requireContext()
        val dp = resources.displayMetrics.density
        b.stationList.removeAllViews()
        rowButtons.clear()
        for (st in stations()) {
            val row = MaterialCardView(ctx).apply {
                setCardBackgroundColor(st.colour)
                radius = 18f * dp
                cardElevation = 3f * dp
                strokeWidth = 0
            }
            val inner = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                // Forcing right-to-left puts the first child, the label, on the right and the
                // button on the left whatever the device locale.
                layoutDirection = View.LAYOUT_DIRECTION_RTL
                setPadding((14 * dp).toInt(), (12 * dp).toInt(), (12 * dp).toInt(), (12 * dp).toInt())
            }
            // اسم المحطّة: `ShrinkTextView` يقلّص الخطّ بين ١٧ و١١ نقطة
            // كي يسع الاسم سطرين على الأكثر.
            inner.addView(ShrinkTextView(ctx).apply {
                text = st.label
                textSize = 17f
                minSp = 11f; maxSp = 17f
                gravity = Gravity.CENTER
                textAlignment = View.TEXT_ALIGNMENT_CENTER
                setTextColor(0xFFFFFFFF.toInt()); setTypeface(typeface, Typeface.BOLD)
                setLineSpacing(0f, 1.15f)
                maxLines = 2
                minLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginEnd = (12 * dp).toInt()
            })
            // زرّ «تشغيل» للمحطّة؛ كلمته تُحدَّث في `updateButtons`.
            val playBtn = MaterialButton(ctx).apply {
                text = "تشغيل"; textSize = 16f; isAllCaps = false
                minimumWidth = (96 * dp).toInt(); minWidth = (96 * dp).toInt()
                setMinHeight((52 * dp).toInt())
                insetTop = 0; insetBottom = 0
                setBackgroundColor(0xFFFFFFFF.toInt())
                setTextColor(st.colour)
                cornerRadius = (14 * dp).toInt()
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                // The closure captures this station, so a tap compares exactly this row's URL and
                // id.
                setOnClickListener { onStationTap(st) }
            }
            inner.addView(playBtn)
            row.addView(inner)
            b.stationList.addView(row, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = (12 * dp).toInt() })
            rowButtons += st.id to playBtn
        }
        // هامش سفلي بعد آخر محطّة
        b.stationList.setPadding(b.stationList.paddingLeft, b.stationList.paddingTop,
            b.stationList.paddingRight, (110 * dp).toInt())
        // The font is applied after the rows are added, so the new labels pick it up.
        applyChosenFont(b.stationList)
        updateButtons(RadioService.state)
        // خانة «الآن يُذاع» تُضاف مرّةً واحدة تحت حالة البثّ، مخفيّةً افتراضيًّا.
        try {
            val parent = b.txtRadioStatus.parent as? ViewGroup
            // Looking up the tag stops a second label from being added if the rows are rebuilt;
            // index -1 appends it at the end when the status view is not found.
            if (parent != null && parent.findViewWithTag<View>("now_playing") == null) {
                val now = TextView(ctx).apply {
                    tag = "now_playing"
                    textSize = 13f
                    setPadding(0, (6 * dp).toInt(), 0, 0)
                    visibility = View.GONE
                }
                val idx = parent.indexOfChild(b.txtRadioStatus)
                parent.addView(now, if (idx >= 0) idx + 1 else -1)
                nowLine = now
            }
        } catch (_: Throwable) {}
    }

    /**
     * إن كانت المحطّة المضغوطة هي المذاعة يوقفها، وإلا ينتقل إليها: إيقافٌ
     * يُبقي مؤقّت النوم ثمّ تشغيلٌ بعد مهلة قصيرة. عند أيّ خطأ تُعرض رسالة
     * في سطر الحالة.
     */
    private fun onStationTap(st: Station) {
        try {
            // Any state other than "stopped", including connecting, buffering and retrying, counts
            // as playing here.
            val playing = RadioService.state != "stopped"
            when {
                // A tap on the station that is already on air stops it.
                playing && RadioService.currentUrl == st.url -> {
                    RadioService.stop(requireContext())
                    render("stopped")
                }
                playing -> {
                    // The target is recorded and keepSleepOnStop is raised before the stop, so the
                    // timer outlives the switch. The restart waits 700 ms and is skipped if the
                    // view has been destroyed by then.
                    RadioService.currentUrl = st.url
                    RadioService.currentKey = st.id
                    RadioService.keepSleepOnStop = true
                    RadioService.stop(requireContext())
                    render("connecting")
                    ui.postDelayed({
                        if (_b != null) try {
                            RadioService.start(requireContext()); render("connecting")
                        } catch (_: Throwable) {}
                    }, 700)
                }
                else -> {
                    RadioService.currentUrl = st.url
                    RadioService.currentKey = st.id
                    RadioService.start(requireContext())
                    render("connecting")
                }
            }
        } catch (_: Throwable) {
            // Any exception in the branches above ends up here, reported as a connection failure
            // in the status line.
            _b?.txtRadioStatus?.text = "تعذّر تشغيل البث: تحقّق من الإنترنت وأعد المحاولة."
        }
    }

    /**
     * يجلب عنوان ما يُذاع الآن في خيط خلفيّ ويُظهره تحت الحالة حين يُبثّ،
     * ويُعاد الجلب كلّ ٢٠ ثانية ما دامت الواجهة قائمة.
     */
    private fun refreshNowPlaying() {
        // The label is hidden, and no lookup runs, when nothing plays or there is no URL.
        val line = nowLine ?: return
        val playing = RadioService.state != "stopped"
        val url = RadioService.currentUrl
        if (!playing || url.isNullOrBlank()) { line.visibility = View.GONE; return }
        val gen = ++nowToken
        Thread {
            // The title lookup runs on a new thread, and the result is posted back to the main
            // looper before any view is touched.
            val title = com.elmetia.app.radio.RadioNowPlaying.title(url)
            ui.post {
                if (gen == nowToken && _b != null) {
                    if (!title.isNullOrBlank()) {
                        line.text = "الآن يُذاع: " + com.elmetia.app.radio.RadioNowPlaying.pretty(title)
                        line.visibility = View.VISIBLE
                    } else line.visibility = View.GONE
                    // Only the newest generation schedules the next poll, so overlapping calls do
                    // not multiply the 20-second loops.
                    ui.postDelayed({ if (_b != null) refreshNowPlaying() }, 20_000)
                }
            }
        }.start()
    }

    /** يُعيد رسم كلمة الزرّ: «إيقاف» للصوتيّة المذاعة فعلًا وإلا «تشغيل». */
    private fun updateButtons(state: String) {
        val playing = state != "stopped"
        for ((id, btn) in rowButtons) {
            // Rows are matched by station key, not URL, so a row is marked live only for the key
            // the service reports.
            val live = playing && RadioService.currentKey == id
            btn.text = if (live) "إيقاف" else "تشغيل"
            btn.contentDescription = if (live) "إيقاف" else "تشغيل"
        }
    }

    /**
     * Moves each channel toward 255 by the fraction f; for example, red 100 with f 0.5 gives 100 +
     * 155 × 0.5 = 177.5, truncated to 177. Color.rgb returns the result fully opaque.
     */
    private fun lighten(c: Int, f: Float): Int {
        val r = (Color.red(c) + (255 - Color.red(c)) * f).toInt()
        val g1 = (Color.green(c) + (255 - Color.green(c)) * f).toInt()
        val bl = (Color.blue(c) + (255 - Color.blue(c)) * f).toInt()
        return Color.rgb(r, g1, bl)
    }

    /** شارة متدرّجة: فاتح في الأعلى → اللون → داكن في الأسفل؛ حافّة فاتحة. */
    private fun stationBadge(c: Int): GradientDrawable {
        val dp = resources.displayMetrics.density
        // The stops are the colour mixed 45% toward white, the colour itself, and the colour mixed
        // 38% toward black; the edge is the colour mixed 72% toward white.
        return GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(
            mix(c, 0xFFFFFFFF.toInt(), 0.45f), c, mix(c, 0xFF000000.toInt(), 0.38f)
        )).apply { cornerRadius = 13 * dp; setStroke((1.2f * dp).toInt(), mix(c, 0xFFFFFFFF.toInt(), 0.72f)) }
    }
    // دائرة التشغيل الشفّافة
    private fun playCircle(): GradientDrawable {
        val dp = resources.displayMetrics.density
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(0x33FFFFFF)          // أبيض شفاف
            setStroke((1.4f * dp).toInt(), 0x66FFFFFF)
        }
    }

    override fun onStart() {
        super.onStart()
        // استقبال تحديثات الحالة من الخدمة
        RadioService.setListener { s -> ui.post { if (_b != null) render(s) } }
        render(RadioService.state)          // مزامنة فورية عند العودة
        // Removing the callback before posting it keeps repeated starts from running two
        // one-second loops.
        ui.removeCallbacks(tick)
        ui.post(tick)                       // عدّاد مؤقّت النوم الحيّ
    }

    override fun onStop() {
        ui.removeCallbacks(tick)
        // After this, state changes stop reaching the fragment until the next onStart sets the
        // listener again.
        RadioService.setListener(null)
        super.onStop()
    }

    private fun render(state: String) {
        val on = state != "stopped"
        updateButtons(state)
        // Any state this list does not name, "stopped" included, clears the status line.
        b.txtRadioStatus.text = when (state) {
            "playing" -> "البث يعمل الآن"
            "connecting" -> "جارٍ الاتصال بالبث…"
            "buffering" -> "جارٍ التحميل…"
            "retrying" -> "انقطع البث، جارٍ إعادة الاتصال تلقائيًا…"
            else -> "" // متوقف
        }
        if (state == "playing") refreshNowPlaying()
    }

    /**
     * Clearing the binding makes every pending callback that checks _b do nothing.
     */
    override fun onDestroyView() { _b = null; super.onDestroyView() }

    /**
     * Blends each RGB channel linearly from c1 toward c2 by k and keeps c1's alpha; for example,
     * channel 100 toward 255 with k 0.45 gives 100 + 155 × 0.45 = 169.75, truncated to 169.
     */
    private fun mix(c1: Int, c2: Int, k: Float): Int {
        val a = (c1 ushr 24) and 0xFF; val r1 = (c1 shr 16) and 0xFF; val g1 = (c1 shr 8) and 0xFF; val b1 = c1 and 0xFF
        val r2 = (c2 shr 16) and 0xFF; val g2 = (c2 shr 8) and 0xFF; val b2 = c2 and 0xFF
        val r = (r1 + (r2 - r1) * k).toInt(); val g = (g1 + (g2 - g1) * k).toInt(); val bl = (b1 + (b2 - b1) * k).toInt()
        return (a shl 24) or (r shl 16) or (g shl 8) or bl
    }
}
