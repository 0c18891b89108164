/*
 * Read mode for the category whose id arrives under CategoryActivity.EXTRA_CAT_ID: one item at a
 * time, resuming at the item last read in that category. Items said more than once get the ring
 * counter and its button; the others get the large previous and next buttons, and next marks them
 * read. Finishing an item records it in DailyStats and Missions and, with auto-advance on, moves
 * to the next item. With tap-anywhere on, a tap on the text counts too. The font buttons step the
 * text size, and share sends the current item as a card.
 */
package com.elmetia.app.ui

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.elmetia.app.data.ContentRepository
import com.elmetia.app.data.DailyStats
import com.elmetia.app.data.Dikr
import com.elmetia.app.data.Missions
import com.elmetia.app.data.SettingsStore
import com.elmetia.app.databinding.ActivityReaderBinding
import com.elmetia.app.share.ShareHelper
import com.elmetia.app.tasbih.TasbihCounter
import com.elmetia.app.util.Arabic
import com.elmetia.app.util.CrashGuard
import com.elmetia.app.util.Haptics

class ReaderActivity : AppCompatActivity() {

    private lateinit var b: ActivityReaderBinding
    private lateinit var store: SettingsStore
    private var catId = ""
    private var items: List<Dikr> = emptyList()
    private var idx = 0
    /** Taps on the current item; it is done once this reaches the item's count. */
    private var count = 0
    private var textSp = 22f
    private val main = Handler(Looper.getMainLooper())

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Arabic.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        CrashGuard.install(this)
        applyAppFont(this)
        super.onCreate(savedInstanceState)
        b = ActivityReaderBinding.inflate(layoutInflater)
        setContentView(b.root)
        BottomNavHelper.attach(this)
        applyChosenFont(b.root)

        val repo = ContentRepository(this)
        catId = intent.getStringExtra(CategoryActivity.EXTRA_CAT_ID) ?: return finish()
        val cat = repo.category(catId) ?: return finish()
        items = repo.itemsIn(catId)
        if (items.isEmpty()) return finish()
        store = SettingsStore(this)
        idx = if (store.lastReadCat == catId) store.lastReadIdx.coerceIn(0, items.lastIndex) else 0

        b.toolbar.title = cat.title
        b.toolbar.setNavigationOnClickListener { finish() }
        b.switchAuto.isChecked = store.readerAutoAdvance
        b.switchAuto.setOnCheckedChangeListener { _, on -> store.readerAutoAdvance = on }

        b.btnCount.setOnClickListener { tap() }
        if (store.readerTapAnywhere) b.readScroll.getChildAt(0).setOnClickListener { tap() }
        b.btnPrev.setOnClickListener { go(idx - 1) }
        b.btnPrevBig.setOnClickListener { go(idx - 1) }
        b.btnNext.setOnClickListener { go(idx + 1) }
        b.btnNextBig.setOnClickListener {
            if (count < items[idx].count) { count = items[idx].count; done() }
            go(idx + 1)
        }
        b.btnShare.setOnClickListener { ShareHelper.shareCardAsk(this, items[idx]) }
        b.btnFontMinus.setOnClickListener { textSp = (textSp - 2f).coerceAtLeast(16f); showFont() }
        b.btnFontPlus.setOnClickListener { textSp = (textSp + 2f).coerceAtMost(40f); showFont() }
        b.progress.max = items.size
        showFont()
        show()
    }

    /** Moves to item [to] when it exists, starting its count afresh and saving it as the resume point. */
    private fun go(to: Int) {
        if (to !in items.indices) return
        idx = to
        count = 0
        store.lastReadCat = catId
        store.lastReadIdx = idx
        show()
        b.readScroll.scrollTo(0, 0)
    }

    /** One count on the current item; taps after it is done are ignored. */
    private fun tap() {
        val d = items[idx]
        if (count >= d.count) return
        count++
        val finished = count >= d.count
        Haptics.feedback(this, finished)
        if (finished) {
            done()
            if (store.readerAutoAdvance && idx < items.lastIndex) {
                val at = idx
                main.postDelayed({ if (idx == at && !isFinishing) go(at + 1) }, 400L)
            }
        }
        show()
    }

    private fun done() {
        val d = items[idx]
        DailyStats(this).record(catId)
        Missions(this).itemDone(catId, d.id, items.size)
    }

    private fun show() {
        val d = items[idx]
        b.txtText.text = d.text
        SourceLine.apply(b.txtRef, d.ref)
        b.txtTaawwudh.visibility = if (d.ref.startsWith("سورة")) View.VISIBLE else View.GONE
        b.txtRepeat.visibility = if (d.count > 1) View.VISIBLE else View.GONE
        b.txtRepeat.text = "تُقال: ${ShareHelper.arabicCount(d.count)}"
        b.txtPos.text = TasbihCounter.progress(idx + 1, items.size)
        b.progress.progress = idx + 1
        val multi = d.count > 1
        b.multiArea.visibility = if (multi) View.VISIBLE else View.GONE
        b.btnPrevBig.visibility = if (multi) View.GONE else View.VISIBLE
        b.btnNextBig.visibility = if (multi) View.GONE else View.VISIBLE
        b.ring.setProgress(count, d.count)
        b.btnPrev.isEnabled = idx > 0
        b.btnPrevBig.isEnabled = idx > 0
        b.btnNext.isEnabled = idx < items.lastIndex
        b.btnNextBig.isEnabled = idx < items.lastIndex || count < d.count
    }

    private fun showFont() {
        b.txtText.textSize = textSp
        b.txtFontMode.text = "حجم الخط: ${TasbihCounter.arDigits(textSp.toInt())}"
    }

    override fun onDestroy() { main.removeCallbacksAndMessages(null); super.onDestroy() }
}
