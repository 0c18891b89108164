/*
 * Shows either a surah index or one surah's text inside a framed host view, switching between them
 * by replacing the host's only child. onCreate builds the toolbar and host, then opens the surah
 * named in the intent or falls back to the index. Opening a surah builds its text on a background
 * thread and swaps it in on the UI thread only if that surah is still the one shown. While a surah
 * is shown, a main-looper runnable polls NowPlaying every 350 ms, highlights the matching ayah
 * range and scrolls it into view. Font size, last surah and per-surah scroll offsets persist in
 * the "mushaf" preferences.
 */
package com.elmetia.app.quran

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.BackgroundColorSpan
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.elmetia.app.R

class MushafActivity : AppCompatActivity() {

    /**
     * Lazy because the activity's context is not attached yet when field initializers run, so
     * preferences can only be read from onCreate onward.
     */
    private val prefs by lazy { getSharedPreferences("mushaf", MODE_PRIVATE) }
    private lateinit var host: FrameLayout
    private lateinit var titleView: TextView

    private var fontSize = 22f
    private var showingSurah = false
    /**
     * Zero means no surah is open; the background build and follow both compare against it.
     */
    private var shownSurah = 0
    private var body: TextView? = null
    private var scroll: ScrollView? = null
    /**
     * Indexed by ayah minus one, so ayah 3 uses ranges[2]; each range holds character offsets in
     * body's text.
     */
    private var ranges: List<IntRange> = emptyList()
    /**
     * Together with markedAyah, records the span currently applied so clearMark can remove it and
     * follow can skip reapplying it.
     */
    private var mark: BackgroundColorSpan? = null
    private var markedAyah = 0

    private val dp get() = resources.displayMetrics.density
    /**
     * Converts dp to whole pixels, truncating; at density 2.0, d(14f) gives 28.
     */
    private fun d(v: Float) = (v * dp).toInt()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Night mode and window background are set before super.onCreate, and any failure is
        // swallowed so it never blocks opening.
        try {
            delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_NO
            window.setBackgroundDrawable(ColorDrawable(0xFFF6F1E7.toInt()))
        } catch (_: Throwable) { }
        super.onCreate(savedInstanceState)
        try { StreakStore(this).markReadToday() } catch (_: Throwable) { }

        // Clamped to 16..34, the same bounds changeFont enforces, so a bad stored value cannot
        // produce unreadable text.
        fontSize = prefs.getFloat("font_size", 22f).coerceIn(16f, 34f)
        val shade = ReadingShades.byId(prefs.getString("shade", ReadingShades.OFF_WHITE.id))

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(shade.page)
        }
        setContentView(root)

        val bar = MushafViews.bar(this, "المصحف",
            { if (showingSurah) showIndex() else finish() },
            { changeFont(2f) },
            { changeFont(-2f) })
        // The title is found by position, so child 1 of the bar must be a TextView or this cast
        // throws.
        titleView = bar.getChildAt(1) as TextView
        root.addView(bar, LinearLayout.LayoutParams(-1, -2))

        host = FrameLayout(this).apply {
            setBackgroundResource(R.drawable.mushaf_frame)
            setPadding(d(26f), d(14f), d(26f), d(20f))
        }
        // Height 0 with weight 1 makes the host take all the space the bar leaves.
        root.addView(host, LinearLayout.LayoutParams(-1, 0, 1f))

        val openSurah = intent.getIntExtra(EXTRA_SURAH, 0)
        // Ids outside 1..114, including the default 0 when the extra is absent, open the index
        // instead.
        if (openSurah in 1..114) openSurah(openSurah, fromIndex = false) else showIndex()
    }

    private fun roundButton(label: String, onClick: () -> Unit): TextView {
        val bg = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE; cornerRadius = d(14f).toFloat()
            setColor(0x33FFFFFF); setStroke(d(1f), MushafViews.GOLD)
        }
        return MushafViews.label(this, label, 15f, MushafViews.CREAM, true).apply {
            gravity = Gravity.CENTER
            background = bg
            minWidth = d(44f)
            setPadding(d(10f), d(7f), d(10f), d(7f))
            setOnClickListener { onClick() }
        }
    }

    private fun showIndex() {
        // Resetting shownSurah to 0 makes any pending background build drop its result, and
        // clearing body makes follow return early.
        showingSurah = false; shownSurah = 0; markedAyah = 0; mark = null; body = null; ranges = emptyList()
        ticker.removeCallbacks(watch)
        titleView.text = "المصحف"
        // A failed load shows an empty index rather than crashing.
        val metas = runCatching { QuranStore.list(this@MushafActivity) }.getOrDefault(emptyList())
        val shade = ReadingShades.byId(prefs.getString("shade", ReadingShades.OFF_WHITE.id))
        val v = MushafViews.indexContent(
            this, metas, prefs.getInt("last_surah", 0), shade
        ) { openSurah(it, fromIndex = true) }
        host.removeAllViews()
        host.addView(ScrollView(this).also { it.addView(v) }, FrameLayout.LayoutParams(-1, -1))
    }

    private fun openSurah(id: Int, fromIndex: Boolean) {
        val surah = runCatching { QuranStore.surah(this@MushafActivity, id) }.getOrNull()
        if (surah == null) { showIndex(); return }
        showingSurah = true; shownSurah = id; markedAyah = 0; mark = null
        // Saved before the text is built, so the index highlight and changeFont see this surah
        // even if the build fails.
        prefs.edit().putInt("last_surah", id).apply()
        titleView.text = "سورة ${surah.name}"
        val shade = ReadingShades.byId(prefs.getString("shade", ReadingShades.OFF_WHITE.id))
        body = null; ranges = emptyList()
        // Показываем заглушку, пока тяжёлая сборка текста идёт в фоне.
        host.removeAllViews()
        host.addView(TextView(this).apply {
            text = "جاري التحميل…"
            textSize = 16f; gravity = Gravity.CENTER
            setPadding(0, d(48f), 0, 0)
            setTextColor(shade.soft)
        }, FrameLayout.LayoutParams(-1, -1))
        Thread {
            val pair = runCatching { MushafViews.surahText(this@MushafActivity, surah, fontSize, shade) }.getOrNull()
            runOnUiThread {
                // If the text could not be built, the loading placeholder simply stays.
                if (pair == null) return@runOnUiThread
                if (shownSurah != id || isDestroyed) return@runOnUiThread // пользователь успел уйти
                val v = runCatching {
                    MushafViews.surahViewWith(this@MushafActivity, surah, fontSize, shade, pair.first, pair.second)
                }.getOrNull() ?: run { showIndex(); return@runOnUiThread }
                body = v.body; ranges = v.ranges
                val sv = ScrollView(this@MushafActivity).also { it.addView(v.root) }
                scroll = sv
                host.removeAllViews()
                host.addView(sv, FrameLayout.LayoutParams(-1, -1))
                // A saved offset is restored only when opened from the index or after a font
                // change; an intent-opened surah starts at the top. post defers the scroll until
                // after layout, when the content has a height.
                val restore = if (fromIndex) prefs.getInt("scroll_$id", 0) else 0
                sv.post { if (restore > 0) sv.scrollTo(0, restore) }
                sv.setOnScrollChangeListener { _, _, sy, _, _ ->
                    prefs.edit().putInt("scroll_$id", sy).apply()
                }
                // Removing first ensures only one watch loop runs; posting twice would double the
                // polling rate.
                ticker.removeCallbacks(watch); ticker.post(watch)
            }
        }.start()
    }

    // Периодически подсвечивает текущий аят воспроизведения.
    private val ticker = Handler(Looper.getMainLooper())
    private val watch = object : Runnable {
        // Reschedules itself on every run and stops only through removeCallbacks in showIndex or
        // onDestroy.
        override fun run() { follow(); ticker.postDelayed(this, 350) }
    }

    private fun follow() {
        val b = body ?: return
        val s = NowPlaying.surah; val a = NowPlaying.ayah
        // Nothing playing, or playback in another surah, removes any highlight.
        if (s == 0 || a == 0 || s != shownSurah) { clearMark(b); return }
        // Skips work when this ayah is already marked, so the text is not replaced on every tick.
        if (a == markedAyah) return
        // An ayah past the known ranges is ignored.
        val r = ranges.getOrNull(a - 1) ?: return
        clearMark(b)
        val span = BackgroundColorSpan(0x33D4AF37)
        val applied = runCatching {
            val text = SpannableStringBuilder(b.text)
            // setSpan's end is exclusive, so a range 10..24 covers offsets 10 up to 25.
            text.setSpan(span, r.first, r.last + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            b.text = text
        }
        // On failure nothing is recorded, so the next tick tries again.
        if (applied.isFailure) return
        mark = span; markedAyah = a
        keepVisible(b, r)
    }

    private fun clearMark(b: TextView) {
        val m = mark ?: return
        try {
            val spannable = b.text as? Spannable ?: return
            spannable.removeSpan(m)
        } catch (_: Throwable) { }
        // State is cleared even when span removal throws.
        mark = null; markedAyah = 0
    }

    private fun keepVisible(b: TextView, r: IntRange) {
        val sc = scroll ?: return; val layout = b.layout ?: return
        if (r.first >= b.text.length) return
        val line = layout.getLineForOffset(r.first)
        // Line positions are relative to the body view; adding b.top puts them in the same
        // coordinates as the scroll offset.
        val top = b.top + layout.getLineTop(line); val bottom = b.top + layout.getLineBottom(line)
        val visH = sc.height; val scrollY = sc.scrollY; val margin = (24 * resources.displayMetrics.density).toInt()
        // Scrolls only when the line comes within 24 dp of either visible edge, then places it a
        // third of the way down: with height 900 and top 2000 the target is 1700.
        if (top < scrollY + margin || bottom > scrollY + visH - margin) {
            val target = (top - visH / 3).coerceAtLeast(0)
            runCatching { sc.smoothScrollTo(0, target) }.onFailure { sc.scrollTo(0, target) }
        }
    }

    private fun changeFont(delta: Float) {
        fontSize = (fontSize + delta).coerceIn(16f, 34f)
        prefs.edit().putFloat("font_size", fontSize).apply()
        val last = prefs.getInt("last_surah", 0)
        // Reopening rebuilds the text at the new size, and fromIndex true restores the saved
        // scroll offset.
        if (showingSurah && last in 1..114) openSurah(last, fromIndex = true) else showIndex()
    }

    /**
     * Stops the polling loop so it does not outlive the activity.
     */
    override fun onDestroy() { ticker.removeCallbacks(watch); super.onDestroy() }

    companion object { const val EXTRA_SURAH = "surah" }
}
