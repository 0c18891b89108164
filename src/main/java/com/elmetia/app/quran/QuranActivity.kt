/*
 * Builds the listening screen: it loads reciters and surah metadata, then drives a QuranPlayer
 * from reciter and style chips, a surah list and transport buttons. onCreate loads data first,
 * then builds views with QuranAudioViews.skeleton, then creates the player, and only then renders
 * rows and list. That order matters because rendering reads the view references buildUi stores,
 * and playback needs the player to exist. reciterIdx, styleIdx and selectedSurah are the shared
 * selection state that switchTo and start change before re-rendering. start picks per-ayah clip
 * playback, fetched on a background thread, or a single whole-surah file, depending on the style's
 * qf.
 */
package com.elmetia.app.quran

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import java.util.Locale

/**
 * In-app Quran listening: reciter and style selection, surah list and playback
 * (whole-surah files or per-ayah clips, depending on the chosen style).
 * The reciter rail and screen skeleton come from QuranAudioViews.
 */
class QuranActivity : AppCompatActivity() {

    companion object {
        /**
         * Read once in onCreate; a missing extra reads as 0, and like any value outside 1..114 it
         * leaves no surah preselected.
         */
        const val EXTRA_SURAH = "surah" // optional: 1..114
    }

    /**
     * Converts dp to pixels, truncating; e.g. 16f at density 2.75 gives 44.
     */
    private fun dp(v: Float) = (v * resources.displayMetrics.density).toInt()

    /**
     * The first three literals exceed Int.MAX_VALUE, so they are Long and need toInt(); cardBg
     * fits in an Int directly.
     */
    private val gold = 0xFFD4AF37.toInt()
    private val cream = 0xFFF3E7C6.toInt()
    private val dim = 0xFF9FB6AE.toInt()
    private val cardBg = 0x3314302F

    /**
     * Nullable because it is created after buildUi and replaced on stop; every use goes through ?.
     * or an early return.
     */
    private var player: QuranPlayer? = null
    private var reciters: List<QuranAudio.Reciter> = emptyList()
    /**
     * Indices into reciters and into that reciter's styles, always read with getOrNull, so empty
     * lists after a load failure yield no style instead of a crash.
     */
    private var reciterIdx = 0
    private var styleIdx = 0
    private var surahs: List<QuranStore.SurahMeta> = emptyList()
    /**
     * 0 means nothing selected; otherwise a surah id in 1..114 that the list highlights.
     */
    private var selectedSurah = 0
    /**
     * Bumped on every start; a clip fetch only applies its result if it is still the latest.
     */
    private var fetchGen = 0

    /**
     * Filled by buildUi; null before it runs.
     */
    private var statusView: TextView? = null
    private var playView: ImageView? = null
    private var reciterRow: LinearLayout? = null
    private var styleRow: LinearLayout? = null
    private var ayahBox: EditText? = null
    private var ayahRow: LinearLayout? = null
    private var listHost: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Wrapped so that a failure here still lets super.onCreate run.
        try {
            delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_NO
            window.setBackgroundDrawable(ColorDrawable(0xFFF6F1E7.toInt()))
        } catch (_: Throwable) {
        }
        super.onCreate(savedInstanceState)
        // Opening this screen counts as reading today.
        try {
            StreakStore(this).markReadToday()
        } catch (_: Throwable) {
        }
        // Load failures degrade to empty lists, giving an empty rail and list.
        reciters = try { QuranAudio.reciters(this) } catch (_: Throwable) { emptyList() }
        surahs = try { QuranStore.list(this) } catch (_: Throwable) { emptyList() }

        // Preselect the surah passed by the caller, if it is valid.
        intent.getIntExtra(EXTRA_SURAH, 0).let { if (it in 1..114) selectedSurah = it }

        // Must precede renderReciters and renderList, which return early while their host rows are
        // still null.
        buildUi()

        // onStateChange hops to the UI thread before touching views; a blank msg keeps the current
        // status text.
        player = QuranPlayer(
            applicationContext,
            onVerse = { a -> statusView?.text = "بيتلو الآية $a" },
            onState = { playing, msg ->
                runOnUiThread {
                    updatePlay(playing)
                    if (msg.isNotBlank()) statusView?.text = msg
                }
            },
        )
        renderReciters()
        renderList()
    }

    override fun onDestroy() {
        // Release errors are swallowed so super.onDestroy always runs.
        try { player?.release() } catch (_: Throwable) {}
        super.onDestroy()
    }

    // ── UI construction ──────────────────────────────────────────────────────

    private fun buildUi() {
        val skel = QuranAudioViews.skeleton(
            this,
            object : QuranAudioViews.Actions {
                override fun onPrev() { player?.prev() }
                override fun onPlay() {
                    // The icon is set from isPlaying right after toggle, and again whenever
                    // onStateChange fires.
                    player?.toggle(); updatePlay(player?.isPlaying == true)
                }

                override fun onNext() { player?.next() }
                override fun onStop() {
                    // The released player is replaced by a fresh one with the same callbacks, so
                    // later prev, next and play calls reach the new instance.
                    player?.release()
                    // Recreate the player so it's usable again after a stop.
                    player = QuranPlayer(
                        applicationContext,
                        onVerse = { a -> statusView?.text = "بيتلو الآية $a" },
                        onState = { playing, msg ->
                            runOnUiThread {
                                updatePlay(playing)
                                if (msg.isNotBlank()) statusView?.text = msg
                            }
                        },
                    )
                    statusView?.text = "وقفت"
                    updatePlay(false)
                }

                override fun onReadText() {
                    startActivity(
                        Intent(this@QuranActivity, MushafActivity::class.java)
                            .putExtra("surah", if (selectedSurah in 1..114) selectedSurah else 0),
                    )
                }
            },
        )
        statusView = skel.status
        playView = skel.play
        reciterRow = skel.reciterRow
        styleRow = skel.styleRow
        ayahRow = skel.ayahRow
        ayahBox = skel.ayahBox
        listHost = skel.listHost
        setContentView(skel.root); com.elmetia.app.ui.BottomNavHelper.attach(this)
    }

    private fun iconButton(name: String, onClick: () -> Unit): ImageView {
        val res = resources.getIdentifier(name, "drawable", packageName)
        return ImageView(this).apply {
            if (res != 0) {
                setImageResource(res)
            } else {
                visibility = View.GONE
            }
            setPadding(dp(8f), dp(8f), dp(8f), dp(8f))
            setOnClickListener { onClick() }
            layoutParams = LinearLayout.LayoutParams(dp(44f), dp(44f)).apply { marginStart = dp(4f) }
        }
    }

    /**
     * Selected chips get a gold fill and stroke; the others get the translucent card fill with a
     * translucent gold outline.
     */
    private fun chip(label: String, selected: Boolean, onClick: () -> Unit): TextView {
        return TextView(this).apply {
            text = label
            textSize = 13f
            setTextColor(if (selected) 0xFF10201F.toInt() else cream)
            setPadding(dp(12f), dp(8f), dp(12f), dp(8f))
            background = GradientDrawable().apply {
                cornerRadius = dp(16f).toFloat()
                setColor(if (selected) gold else cardBg)
                setStroke(dp(1f), if (selected) gold else 0x66D4AF37)
            }
            setOnClickListener { onClick() }
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { marginEnd = dp(6f) }
        }
    }

    private fun renderReciters() {
        reciterRow?.let { row ->
            QuranAudioViews.fillReciters(row, reciters, reciterIdx) { i ->
                // Keep the surah being played and — if verse mode carries over —
                // the current ayah, then switch audio in place.
                switchTo(i, 0)
            }
        }
        // Style chips are rebuilt from scratch on every call; with one style or none, no chips are
        // shown.
        val styleHost = styleRow ?: return
        styleHost.removeAllViews()
        val styles = reciters.getOrNull(reciterIdx)?.styles ?: emptyList()
        if (styles.size > 1) {
            styles.forEachIndexed { i, st ->
                styleHost.addView(chip(st.label, i == styleIdx) { switchTo(reciterIdx, i) })
            }
        }
        // The ayah row shows only for a style with qf > 0, i.e. clip playback; a missing style
        // counts as 0 and hides it.
        ayahRow?.visibility = if ((styles.getOrNull(styleIdx)?.qf ?: 0) > 0) View.VISIBLE else View.GONE
    }

    /** Change reciter/quality and, if something is playing, restart the same
     *  surah (and, for verse mode, keep the current ayah) on the new source. */
    private fun switchTo(newReciter: Int, newStyle: Int) {
        val p = player
        // Snapshots the playing surah and, in verse mode only, the ayah before the indices change,
        // since rendering and start read the new indices.
        val wasPlaying = p?.playingSurah ?: 0
        val wasVerse = p?.verseMode == true
        val wasAyah = if (wasVerse && p != null) p.currentAyah else 0
        reciterIdx = newReciter
        styleIdx = newStyle
        renderReciters()
        renderList()
        // Restarts only if a valid surah was playing and its metadata is still in surahs.
        // unknownPos is set when the old source was a whole-surah file, whose position cannot
        // carry over.
        if (wasPlaying in 1..114) {
            surahs.firstOrNull { it.id == wasPlaying }?.let {
                start(it, wasAyah, unknownPos = !wasVerse)
            }
        }
    }

    private fun currentStyle(): QuranAudio.Style? =
        reciters.getOrNull(reciterIdx)?.styles?.getOrNull(styleIdx)

    private fun renderList() {
        val host = listHost ?: return
        QuranAudioViews.fillList(host, surahs, selectedSurah) { s -> start(s) }
    }

    // ── Playback ─────────────────────────────────────────────────────────────

    /** Play a surah with the current reciter and style. Verse-capable styles
     *  fetch per-ayah clips and can start at a given ayah; the others play the
     *  whole-surah file from its beginning. */
    private fun start(s: QuranStore.SurahMeta, fromAyah: Int = 0, unknownPos: Boolean = false) {
        // With no style (e.g. no reciters loaded) or no player, nothing happens.
        val style = currentStyle() ?: return
        val p = player ?: return
        // Stops the current audio first so the old and new sources never overlap.
        try { p.stopNow() } catch (_: Throwable) {}
        updatePlay(false)
        val gen = ++fetchGen
        val reName = reciters.getOrNull(reciterIdx)?.name ?: ""
        // The list is re-rendered only when the selection actually changes.
        if (selectedSurah != s.id) {
            selectedSurah = s.id
            renderList()
        }
        // Verse-level target: explicit fromAyah (tap/caller) wins over the field.
        val typed = ayahBox?.text?.toString()?.trim()?.let { toInt(it) } ?: 0
        val ayah = if (fromAyah > 0) fromAyah else typed
        // A style with qf > 0 uses clip playback, and the status text is set before the fetch
        // begins.
        if (style.qf > 0) {
            statusView?.text = when {
                ayah > 1 -> "بنجيب ${s.name} بصوت $reName من الآية $ayah…"
                unknownPos -> "نعرض ${s.name} بصوت $reName — بدأنا من أول السورة لأن ما قبلها يقرأ السورة كاملة."
                else -> "بنجيب تلاوة ${s.name} بصوت $reName…"
            }
            // The fetch runs off the main thread, and both the result and any error are posted
            // back with runOnUiThread.
            Thread {
                try {
                    val clips = QuranAudio.fetchClips(style.qf, s.id)
                    runOnUiThread {
                        if (gen != fetchGen || player !== p || isDestroyed) return@runOnUiThread
                        // An empty clip list shows an unavailable message instead of calling
                        // playClips.
                        if (clips.isEmpty()) {
                            statusView?.text = "التلاوة غير متاحة لهذه السورة عند $reName."
                        } else {
                            p.playClips(clips, ayah, s.id)
                        }
                    }
                } catch (_: Throwable) {
                    runOnUiThread {
                        if (gen != fetchGen || player !== p || isDestroyed) return@runOnUiThread
                        statusView?.text = "تعذّر جلب تلاوة $reName. تحقّق من الإنترنت وأعد المحاولة."
                    }
                }
            }.start()
        } else {
            // A null surahBase means this style has no whole-surah files, so only a status message
            // is shown.
            val base = style.surahBase
            if (base == null) {
                statusView?.text = "التلاوة غير متاحة عند $reName."
                return
            }
            statusView?.text = when {
                // The requested ayah is ignored here; an ayah above 1 only changes the status
                // message.
                ayah > 1 -> "$reName يقرأ السورة كاملة، فبدأنا ${s.name} من أولها — التظليل غير متاح لهذا القارئ."
                else -> "بيتلو ${s.name} بصوت $reName"
            }
            // The file name is the surah id zero-padded to three digits, e.g. surah 2 gives base +
            // "002.mp3"; Locale.US keeps ASCII digits on any device locale.
            p.playSurah(base + "%03d.mp3".format(Locale.US, s.id), s.id)
        }
    }

    /**
     * Maps each Arabic-Indic digit to ASCII by its index in ar, so "١٢" becomes "12" and then 12.
     * Other characters pass through unchanged, and anything that is not then a plain integer gives
     * 0.
     */
    private fun toInt(s: String): Int {
        val ar = "٠١٢٣٤٥٦٧٨٩"
        val sb = StringBuilder()
        for (c in s) sb.append(if (c in '٠'..'٩') ('0' + ar.indexOf(c)) else c)
        return sb.toString().toIntOrNull() ?: 0
    }

    private fun updatePlay(playing: Boolean) {
        // The icon is looked up by name at runtime; if the drawable is missing (id 0), the
        // previous icon stays.
        val res = resources.getIdentifier(
            if (playing) "ic_widget_radio_pause" else "ic_widget_radio_play", "drawable", packageName,
        )
        if (res != 0) playView?.setImageResource(res)
    }
}
