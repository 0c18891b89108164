/*
 * Plays recitation through one MediaPlayer at a time, either as a single surah URL or as a list of
 * per-ayah clips. Every play path goes through start(), which prepares asynchronously, applies the
 * speed once prepared and calls its onDone callback on completion. In clip mode that callback is
 * onVerseDone, which picks the next index from the muallim flag, the repeat mode and the list
 * bounds. Delayed steps run on a main-looper Handler, so each new play or stop clears pending
 * callbacks first. Every instance registers itself in a shared list so hushAll can pause all of
 * them.
 */
package com.elmetia.app.quran

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Handler
import android.os.Looper
import com.elmetia.app.util.Servers
import java.util.ArrayList
import java.util.Collections

/**
 * مشغّل التلاوة مع:
 *  - سرعة قابلة للضبط (PlaybackParams)
 *  - تكرار: إيقاف / تكرار آية / تكرار السورة
 *  - وضع المعلّم: بعد كل آية يمهل المستخدم ليكرّرها ثم ينتقل للتالية
 *  - صوت من نوع الوسائط (USAGE_MEDIA)
 */
class QuranPlayer(
    private val appContext: android.content.Context? = null,
    private val onVerse: (Int) -> Unit,
    private val onState: (Boolean, String) -> Unit
) {
    /**
     * At most one player is held; every new start releases the previous one first.
     */
    private var mp: MediaPlayer? = null
    private val handler = Handler(Looper.getMainLooper())
    private var clips: List<QuranAudio.Clip> = emptyList()
    /**
     * Index into clips, not an ayah number.
     */
    private var idx = 0

    companion object {
        private const val PAUSE_MS = 3200L

        // كل المشغّلات الحيّة لإسكاتها دفعة واحدة
        private val live = Collections.synchronizedList(mutableListOf<QuranPlayer>())
        /**
         * Iterates over a copy, so instances added or removed during the loop do not disturb it,
         * and one failing pause does not stop the rest.
         */
        fun hushAll() { ArrayList(live).forEach { try { it.pause() } catch (_: Throwable) {} } }
    }
    private var speed = 1.0f
    private var repeat = 0 // 0 إيقاف (اقرأ تلقائياً) · 1 تكرار آية · 2 تكرار السورة
    private var muallim = false // وضع المعلّم: مهلة بعد كل آية ليكرّرها المستخدم ثم التالية
    private var chapter = 0 // 0 = غير ذلك · >0 = تلاوة سورة
    private var surahId = 0

    /**
     * Reset when playClips or playSurah begins a new request and whenever a clip is prepared.
     */
    private var consecutiveErrors = 0 // ← يُنهي السلسلة لو تكاثرت الأخطاء

    /**
     * Wrapped because MediaPlayer can throw when queried in an invalid state.
     */
    val isPlaying: Boolean get() = runCatching { mp?.isPlaying == true }.getOrDefault(false)
    /**
     * playSurah empties clips, so a whole-surah stream reports false here.
     */
    val verseMode: Boolean get() = clips.isNotEmpty()
    val currentAyah: Int get() = clips.getOrNull(idx)?.ayah ?: 0
    val playingSurah: Int get() = surahId
    val muallimOn: Boolean get() = muallim

    fun setMuallim(on: Boolean) { muallim = on }

    fun setSpeed(s: Float) {
        // Out-of-range values are clamped, e.g. 4.0 becomes 3.0 and 0.2 becomes 0.5.
        speed = s.coerceIn(0.5f, 3.0f)
        // Updates the current player at once if it is playing; a paused player gets the speed on
        // resume, and new players get it in their prepared listener.
        runCatching { mp?.takeIf { it.isPlaying }?.let { it.playbackParams = (it.playbackParams ?: PlaybackParams()).setSpeed(speed) } }
    }

    fun setRepeat(mode: Int) { repeat = mode.coerceIn(0, 2) }

    // إيقاف تام (تلاوة/دعاء)
    fun stopNow() {
        // Both steps are wrapped so a failure in one still lets the state reset and the callback
        // run.
        runCatching { releasePlayer() }
        runCatching { handler.removeCallbacksAndMessages(null) }
        clips = emptyList(); chapter = 0; surahId = 0
        NowPlaying.clear()
        onState(false, "")
    }

    init { live.add(this) }

    fun playClips(list: List<QuranAudio.Clip>, startAyah: Int = 0, chapterId: Int = 0) {
        releasePlayer()
        handler.removeCallbacksAndMessages(null)
        chapter = chapterId; surahId = chapterId
        clips = list
        consecutiveErrors = 0
        if (list.isEmpty()) { onState(false, "التلاوة غير متاحة الآن."); return }
        // A start ayah missing from the list falls back to the first clip, e.g. clips for ayahs 1
        // to 7 with startAyah 10 give idx 0.
        idx = list.indexOfFirst { it.ayah == startAyah }.let { if (it >= 0) it else 0 }
        playIndex(idx)
    }

    fun playSurah(url: String, chapterId: Int = 0) {
        releasePlayer()
        handler.removeCallbacksAndMessages(null)
        // chapter stays 0, so NowPlaying is not updated in this mode, while surahId still feeds
        // playingSurah.
        clips = emptyList(); chapter = 0; surahId = chapterId
        consecutiveErrors = 0
        start(url) { releasePlayer(); onState(false, "خلصت السورة — وقف لوحده") }
    }

    fun toggle() {
        val p = mp ?: return
        runCatching {
            if (p.isPlaying) { p.pause(); onState(false, "متوقف") }
            else { p.start(); runCatching { p.playbackParams = (p.playbackParams ?: PlaybackParams()).setSpeed(speed) }; onState(true, label()) }
        }
    }

    /**
     * The pre-increment stores the new index before playing, so currentAyah and later steps see
     * it.
     */
    fun next() { if (verseMode && idx + 1 < clips.size) playIndex(++idx) }
    fun prev() { if (verseMode && idx > 0) playIndex(--idx) }

    fun pause() {
        runCatching {
            if (mp?.isPlaying == true) { mp?.pause(); onState(false, "متوقف") }
        }
    }

    fun release() {
        handler.removeCallbacksAndMessages(null)
        releasePlayer()
        clips = emptyList(); chapter = 0; surahId = 0
        NowPlaying.clear()
        // After this, hushAll no longer reaches the instance.
        live.remove(this)
    }

    private fun label() =
        if (verseMode) "بيتلو الآية $currentAyah" else "بيتلو السورة"

    private fun playIndex(i: Int) {
        val c = clips.getOrNull(i) ?: return
        if (chapter > 0) NowPlaying.set(chapter, c.ayah)
        onVerse(c.ayah)
        // جلب مسبق للآية التالية في الخلفية
        val ctx = appContext
        // Only the next clip is prefetched, and only when a context was supplied.
        if (ctx != null) clips.getOrNull(i + 1)?.url?.let { AyahCache.prefetch(ctx, it) }
        start(c.url) { onVerseDone() }
    }

    private fun onVerseDone() {
        if (!verseMode) return
        when {
            muallim -> {
                onState(false, "دورك: كرّر الآية $currentAyah")
                // The delayed step is dropped by any later play or stop, because those clear the
                // handler.
                handler.postDelayed({
                    if (idx + 1 < clips.size) playIndex(++idx) else onState(false, "خلصت السورة")
                }, PAUSE_MS)
            }
            // Muallim mode is checked first, so it takes priority over both repeat modes.
            repeat == 1 -> playIndex(idx)
            idx + 1 < clips.size -> playIndex(++idx)
            // Wraps to the start, e.g. with 7 clips the completion of idx 6 restarts at idx 0.
            repeat == 2 && clips.isNotEmpty() -> { idx = 0; playIndex(idx) }
            else -> { releasePlayer(); onState(false, "خلصت السورة — وقف لوحده") }
        }
    }

    private fun start(url: String, onDone: () -> Unit) {
        releasePlayer()
        // A construction failure only reports and does not count toward the error limit.
        val p = runCatching { MediaPlayer() }.getOrElse {
            onState(false, "المشغّل غير متاح"); return
        }
        try {
            p.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            // لو التلاوة محفوظة محلياً شغّلها بلا إنترنت، وإلا بث الرابط
            val cached = appContext?.let { AyahCache.cached(it, url) }
            // A cached local file is preferred over streaming the URL.
            p.setDataSource(cached?.absolutePath ?: Servers.url(url))
            p.setOnPreparedListener {
                consecutiveErrors = 0
                runCatching {
                    it.playbackParams = (it.playbackParams ?: PlaybackParams()).setSpeed(speed)
                }
                it.start()
                onState(true, label())
            }
            p.setOnCompletionListener { onDone() }
            p.setOnErrorListener { _, _, _ ->
                handleError()
                // Returning true marks the error as handled, so MediaPlayer does not also fire the
                // completion listener.
                true
            }
            p.prepareAsync()
            // Assigned only after setup succeeds; on failure the local player is released in the
            // catch block.
            mp = p
        } catch (e: Throwable) {
            runCatching { p.release() }
            handleError()
        }
    }

    private fun handleError() {
        consecutiveErrors++
        runCatching { releasePlayer() }
        // Three failures in a row end the sequence instead of skipping again.
        if (consecutiveErrors >= 3) {
            onState(false, "تعذّر تشغيل التلاوة. تحقّق من الإنترنت وأعد المحاولة.")
            return
        }
        // حاول التالي بدل ما تعلق
        if (verseMode && idx + 1 < clips.size) playIndex(++idx)
        else onState(false, "تعذّر تشغيل التلاوة.")
    }

    private fun releasePlayer() {
        runCatching { mp?.release() }
        // Cleared so later calls take the null-safe paths instead of touching a released player.
        mp = null
    }
}
