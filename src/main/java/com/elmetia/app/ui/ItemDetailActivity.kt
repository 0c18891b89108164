/*
 * Shows one item looked up by the id passed in the intent: its text, source, optional repetition
 * count and note. Items repeated more than once also get a tap counter, and completing it records
 * daily stats and mission progress. Favorite, copy, share and save-to-gallery buttons act on the
 * same item. Saving may first request the legacy storage permission, with the pending action kept
 * in a field until the request returns.
 */
package com.elmetia.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.elmetia.app.data.ContentRepository
import com.elmetia.app.data.DailyStats
import com.elmetia.app.data.FavoritesStore
import com.elmetia.app.data.Missions
import com.elmetia.app.data.SettingsStore
import com.elmetia.app.databinding.ActivityItemDetailBinding
import com.elmetia.app.share.GallerySaver
import com.elmetia.app.share.ShareHelper
import com.elmetia.app.share.ShareNameDialog
import com.elmetia.app.tasbih.TasbihCounter
import com.elmetia.app.util.Arabic
import com.elmetia.app.util.CrashGuard
import com.elmetia.app.util.Haptics

/** A single dhikr: text, source, tasbeeh counter, sharing. */
class ItemDetailActivity : AppCompatActivity() {
    /**
     * Every resource lookup in this activity goes through the context that Arabic.wrap returns.
     */
    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(Arabic.wrap(newBase))

    /**
     * If the intent lacks this extra, or the id matches no item, the activity finishes
     * immediately.
     */
    companion object { const val EXTRA_ITEM_ID = "item_id" }

    /**
     * Holds the save step while the permission dialog is open. It runs only if permission is
     * granted; on denial a long toast is shown and the step is dropped.
     */
    private var pendingSave: (() -> Unit)? = null
    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity is started.
     */
    private val storagePerm = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) pendingSave?.invoke()
        else Toast.makeText(this, "لم تُحفظ الصورة، فإذن التخزين مطلوب لحفظها في المعرض", Toast.LENGTH_LONG).show()
    }

    /**
     * CrashGuard and applyAppFont run before super.onCreate and before inflation, so their setup
     * is in place before any view exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        CrashGuard.install(this)
        CrashGuard.markStart(this)
        applyAppFont()
        super.onCreate(savedInstanceState)
        val b = ActivityItemDetailBinding.inflate(layoutInflater)
        setContentView(b.root); BottomNavHelper.attach(this)
        b.root.applyChosenFont()
        val repo = ContentRepository(this)
        SettingsStore(this)
        val favorites = FavoritesStore(this)

        // onCreate returns Unit, so `return finish()` ends setup after closing the screen.
        val item = repo.item(intent.getStringExtra(EXTRA_ITEM_ID) ?: return finish()) ?: return finish()

        b.toolbar.title = repo.category(item.catId)?.title ?: ""
        b.toolbar.setNavigationOnClickListener { finish() }

        b.detailText.text = item.text
        SourceLine.apply(b.detailRef, item.ref)
        b.detailTaawwudh.visibility = if (item.ref.startsWith("سورة")) View.VISIBLE else View.GONE
        b.detailCount.visibility = if (item.count > 1) View.VISIBLE else View.GONE
        // The text is set even when the view is hidden for single-count items.
        b.detailCount.text = "تُقال: ${ShareHelper.arabicCount(item.count)}"
        b.detailNote.visibility = if (item.note != null) View.VISIBLE else View.GONE
        // A null note gives null text and a hidden view.
        b.detailNote.text = item.note

        // -- Tasbeeh counter --
        b.counterSection.visibility = if (item.count > 1) View.VISIBLE else View.GONE
        // Items with a count of 1 get no counter, so opening them here never records stats or
        // missions.
        if (item.count > 1) {
            val counter = TasbihCounter(item.count)
            fun refreshCounter() {
                b.counterProgress.text = TasbihCounter.progress(counter.count, counter.target)
                b.counterTap.text = if (counter.isDone) "تمّت ✓ - اضغط لجولة جديدة" else "تسبيح"
            }
            refreshCounter()
            b.counterTap.setOnClickListener {
                // Each time tap reports completion, stats and missions are recorded again, so
                // every finished round counts.
                val finished = counter.tap()
                Haptics.feedback(this, finished)
                if (finished) { // tasbeeh goal reached: record the session
                    DailyStats(this).record(item.catId)
                    // A new repository supplies the category's item count as the total passed to
                    // Missions.
                    Missions(this).itemDone(item.catId, item.id, ContentRepository(this).itemsIn(item.catId).size)
                }
                refreshCounter()
            }
            b.counterReset.setOnClickListener { counter.reset(); it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); refreshCounter() }
        }

        // -- Favorite --
        fun refreshFav() { b.btnFavorite.text = if (favorites.isFavorite(item.id)) "★ في المفضلة" else "☆ أضف للمفضلة" }
        refreshFav()
        // After toggling, the label is re-read from the store, not flipped locally.
        b.btnFavorite.setOnClickListener { favorites.toggle(item.id); refreshFav() }

        // -- Share/save/copy actions --
        b.btnShareText.setOnClickListener { ShareHelper.shareText(this, item) }
        b.btnCopy.setOnClickListener { ShareHelper.copyText(this, item); Toast.makeText(this, "تم النسخ", Toast.LENGTH_SHORT).show() }
        // The name dialog always comes before saving. On devices needing the legacy permission
        // without it, the dialog waits in pendingSave until the grant arrives.
        b.btnSaveGallery.setOnClickListener {
            val saveNow = { GallerySaver.saveCardWithToast(this, item) }
            val withName = { ShareNameDialog.show(this, saveNow, "حفظ") }
            if (GallerySaver.needsLegacyPermission() &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
            ) { pendingSave = withName; storagePerm.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE) }
            else withName()
        }
        b.btnShareProfile.setOnClickListener {
            Toast.makeText(this, "بننشر البطاقة…", Toast.LENGTH_SHORT).show()
            // The callback ignores ok and shows msg for both success and failure.
            ShareHelper.postCardToProfile(this, item) { ok, msg -> Toast.makeText(this, msg, Toast.LENGTH_LONG).show() }
        }
        b.btnShareCard.setOnClickListener { ShareHelper.shareCardAsk(this, item, false) }
    }
}
