/*
 * Shows remote wallpapers as horizontally swiped category pages, each a grid of thumbnails, with
 * an optional chip row kept in step with the visible page. onCreate loads remote content, may
 * start a background sync that recreates the activity when newer content is applied, and then
 * builds pages from the wallpaper index, retrying on a delay while the index is empty. The outer
 * PagesAdapter turns the shared pages list into one grid per category. Each inner WallAdapter
 * loads thumbnails on the shared two-thread pool and posts results back through the main-thread
 * handler. Position i in pages, in chipIds and in the pager all refer to the same category, which
 * is how chips and pages address each other.
 */
package com.elmetia.app.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.elmetia.app.R
import com.elmetia.app.announce.AnnouncementWorker
import com.elmetia.app.databinding.ActivityWallpapersBinding
import com.elmetia.app.remote.RemoteContent
import com.elmetia.app.remote.RemotePrefs
import com.elmetia.app.remote.RemoteSync
import com.elmetia.app.remote.RemoteValidators
import com.elmetia.app.remote.WallImages
import com.elmetia.app.remote.WallpapersSource
import com.elmetia.app.util.CrashGuard
import com.google.android.material.chip.Chip

import java.util.concurrent.Executors

/**
 * شاشة الخلفيات:
 * - الأقسام تُبنى من الـindex الحالي (الأقسام المفتوحة التي فيها صور فقط).
 * - كل قسم = صفحة كاملة في ViewPager2؛ التمرير لليمين/اليسار ينقل بين
 *   الأقسام والـChip العلوي يتبع الصفحة الظاهرة، ولمس الـChip ينقل إلى صفحته.
 * - كل صفحة = RecyclerView شبكيّ منفصل، والصور المصغّرة تُحمَّل في الخلفية.
 */
class WallpapersActivity : AppCompatActivity() {

    private var pages: List<List<RemoteValidators.RemoteWallpaper>> = emptyList()
    private val chipIds = ArrayList<Int>()
    /**
     * Two worker threads shared by the sync and by every thumbnail load, so at most two of these
     * jobs run at once.
     */
    private val io = Executors.newFixedThreadPool(2)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Counts empty-index retries in buildPages and is never reset, so after eight attempts the
     * empty text stays final for this activity instance.
     */
    private var tries = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        CrashGuard.install(this)
        applyAppFont(this)
        super.onCreate(savedInstanceState)
        val b = ActivityWallpapersBinding.inflate(layoutInflater)
        setContentView(b.root)
        BottomNavHelper.attach(this)
        applyChosenFont(b.root)
        runCatching { ScrollHint.attach(b.wallCatsScroll) }
        runCatching { RemoteContent.load(this) }
        kickRemoteSync()
        buildPages(b)
    }

    /**
     * مزامنة صامتة عند فتح الخلفيات: عند تطبيق إصدار أحدث يُعاد تحميل المحتوى
     * وتُنعش الصفحة. محروسة بالإعدادات وحدّ أدنى بين المحاولات.
     */
    private fun kickRemoteSync() {
        val app = applicationContext
        runCatching {
            val prefs = RemotePrefs(app)
            if (!prefs.enabled) return
            // Skips the sync when the last fetch was under ten minutes ago; for example, a fetch
            // four minutes earlier returns before any work is queued.
            if (System.currentTimeMillis() - prefs.lastFetch < 10 * 60_000L) return
            io.execute {
                // Any thrown error becomes an empty string, so only an "applied" result leads to a
                // reload.
                val r = runCatching { RemoteSync.sync(app, AnnouncementWorker.versionCodeOf(app), force = true) }.getOrDefault("")
                if (r == "applied") {
                    runCatching { RemoteContent.load(app) }
                    // recreate rebuilds the screen so that buildPages reads the reloaded content;
                    // the check avoids recreating an activity that is already closing.
                    main.post { if (!isFinishing && !isDestroyed) recreate() }
                }
            }
        }
    }

    /**
     * Returns false only when a retry was scheduled, and true once pages are painted or the final
     * empty state is shown.
     */
    private fun buildPages(b: com.elmetia.app.databinding.ActivityWallpapersBinding): Boolean {
        val idx = WallpapersSource.index(this)
        if (idx == null || idx.items.isEmpty()) {
            // البيانات قد لا تكون جاهزة بعد: إعادة المحاولة وعرض «بنجهّز»
            // بدل حالة فارغة دائمة، ثم الاستسلام بعد عدد محدود من المحاولات.
            if (tries < 8) {
                tries++
                b.wallEmpty.text = "بنجهّز الخلفيات…"
                showEmpty(b)
                // With a 1500 ms delay and eight tries, the waiting message lasts about 12 seconds
                // before the code falls back to EMPTY_TEXT.
                main.postDelayed({ if (!isFinishing && !isDestroyed) buildPages(b) }, 1500L)
                return false
            }
            b.wallEmpty.text = EMPTY_TEXT
            showEmpty(b)
            return true
        }
        b.wallEmpty.text = EMPTY_TEXT
        b.wallEmpty.visibility = View.GONE
        b.wallPager.visibility = View.VISIBLE
        b.wallCatsScroll.visibility = View.VISIBLE
        val openCats = idx.openCats()
        val all = ArrayList<List<RemoteValidators.RemoteWallpaper>>()
        val openOnly = ArrayList<RemoteValidators.RemoteWallpaperCat>()
        // Keeps the order of openCats and drops categories with no items, so all and openOnly stay
        // parallel: openOnly[i] is the category of all[i].
        openCats.forEach { cat ->
            val inCat = idx.items.filter { it.cat == cat.id }
            if (inCat.isNotEmpty()) { all += inCat; openOnly += cat }
        }
        if (all.isEmpty()) { showEmpty(b); return true }
        pages = all
        paintPages(b, openOnly)
        return true
    }

    private fun paintPages(
        b: com.elmetia.app.databinding.ActivityWallpapersBinding,
        cats: List<RemoteValidators.RemoteWallpaperCat>,
    ) {
        if (b.wallPager.adapter != null) return   // إعادة عرض: نُبقي المستعمل مكانه
        if (cats.size > 1) {                      // قسم واحد لا يستحق Chips واجهة
            // Chips are added in page order, so chipIds[i] belongs to page i, and checking the
            // first chip matches the pager's starting position of 0.
            cats.forEach { c -> addChip(b, (if (c.icon.isNotBlank()) c.icon + " " else "") + c.title) }
            b.wallCats.check(chipIds[0])
        } else b.wallCatsScroll.visibility = View.GONE
        b.wallPager.adapter = PagesAdapter()
        b.wallPager.offscreenPageLimit = 1     // نُبقي صفحة جارة مبنيّة
        b.wallPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // The range check covers the single-category case, where no chips exist and
                // chipIds is empty.
                if (position in chipIds.indices) runCatching { b.wallCats.check(chipIds[position]) }
            }
        })
    }

    private fun showEmpty(b: com.elmetia.app.databinding.ActivityWallpapersBinding) {
        b.wallCatsScroll.visibility = View.GONE
        b.wallPager.visibility = View.GONE
        b.wallEmpty.visibility = View.VISIBLE
    }

    private fun addChip(b: com.elmetia.app.databinding.ActivityWallpapersBinding, title: String) {
        val chip = Chip(this)
        chip.text = title; chip.isCheckable = true
        chip.id = View.generateViewId()
        val index = chipIds.size
        // The captured index equals this chip's position in chipIds; the third chip added gets 2
        // and smoothly scrolls to page 2.
        chip.setOnClickListener { b.wallPager.setCurrentItem(index, true) }
        chipIds.add(chip.id)
        b.wallCats.addView(chip)
    }

    private fun spanCount(): Int {
        val dp = resources.displayMetrics.density
        val w = resources.displayMetrics.widthPixels / dp
        // Gives about one column per 118 dp of width, clamped to 2–4: a 360 dp screen gives 3, and
        // a 600 dp screen gives 5, which is clamped to 4.
        return (w / 118).toInt().coerceIn(2, 4)
    }

    private class PageVH(val rv: RecyclerView) : RecyclerView.ViewHolder(rv)

    private inner class PagesAdapter : RecyclerView.Adapter<PageVH>() {
        override fun getItemCount() = pages.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageVH {
            val rv = RecyclerView(this@WallpapersActivity)
            rv.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
            )
            rv.clipToPadding = false
            // A 12 dp bottom padding with clipToPadding off lets the last row scroll clear of the
            // bottom edge while items still draw into the padding.
            rv.setPadding(0, 0, 0, (12 * rv.resources.displayMetrics.density).toInt())
            rv.layoutManager = GridLayoutManager(this@WallpapersActivity, spanCount())
            rv.itemAnimator = null
            rv.adapter = WallAdapter()
            return PageVH(rv)
        }
        /**
         * A recycled page keeps its inner adapter, and binding only swaps in that category's list.
         */
        override fun onBindViewHolder(h: PageVH, position: Int) {
            (h.rv.adapter as WallAdapter).setItems(pages[position])
        }
    }

    private inner class WallAdapter : RecyclerView.Adapter<WallVH>() {
        private var items: List<RemoteValidators.RemoteWallpaper> = emptyList()
        /**
         * The whole list is replaced at once, so a full refresh is signalled rather than per-item
         * changes.
         */
        fun setItems(v: List<RemoteValidators.RemoteWallpaper>) { items = v; notifyDataSetChanged() }
        override fun getItemCount() = items.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WallVH =
            WallVH(LayoutInflater.from(parent.context).inflate(R.layout.item_wallpaper, parent, false))
        override fun onBindViewHolder(h: WallVH, position: Int) {
            val wp = items[position]
            // Clearing the image first stops a recycled cell from showing its previous wallpaper
            // while the new one loads.
            h.img.setImageDrawable(null)
            h.img.tag = wp.img                         // ضدّ تبادل الخانات أثناء إعادة التهيئة
            h.itemView.setOnClickListener {
                startActivity(Intent(this@WallpapersActivity, WallpaperPreviewActivity::class.java)
                    .putExtra("img", wp.img).putExtra("cat", wp.cat))
            }
            // The thumbnail side in pixels is the screen width divided by the column count, e.g.
            // 1080 px / 3 columns = 360.
            val side = resources.displayMetrics.widthPixels / spanCount()
            io.execute {
                val bmp = WallImages.thumb(this@WallpapersActivity, wp.img, side)
                main.post {
                    // A result is applied only if the holder still shows the same image, so a late
                    // load for a rebound cell is dropped.
                    if (h.img.tag == wp.img) {
                        if (bmp != null) h.img.setImageBitmap(bmp)
                        else h.img.setBackgroundColor(0xFF1A2433.toInt())
                    }
                }
            }
        }
    }

    private class WallVH(v: View) : RecyclerView.ViewHolder(v) {
        val img: ImageView = v.findViewById(R.id.wall_thumb)!!
    }

    /**
     * shutdownNow interrupts running loads and discards queued ones before the activity is
     * destroyed.
     */
    override fun onDestroy() { io.shutdownNow(); super.onDestroy() }

    private companion object {
        const val EMPTY_TEXT = "لا توجد خلفيات هنا بعد"
        const val MAX_TRIES = 8
        const val RETRY_MS = 1500L
    }
}
