/*
 * Drives the app's content screens under Robolectric with native graphics. It covers the category
 * list and reader, the item page, favourites, the card studio tab in MainActivity, CardsActivity,
 * the wallpaper gallery and preview, the daily share cap, category visibility and one ornament
 * drawing. Helpers open activities, fill the name dialog and read back what a share or a gallery
 * save produced, either from the chooser's stream file or from the newest MediaStore image. Work
 * done on background threads is awaited with waitFor, which idles the main looper between
 * real-time sleeps. Tests that need the network start StubServer first.
 */
package com.elmetia.app.cards

import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager2.widget.ViewPager2
import com.elmetia.app.R
import com.elmetia.app.card.Ornaments
import com.elmetia.app.data.ContentRepository
import com.elmetia.app.data.DailyStats
import com.elmetia.app.data.FavoritesStore
import com.elmetia.app.data.SettingsStore
import com.elmetia.app.remote.Installed
import com.elmetia.app.remote.RemotePrefs
import com.elmetia.app.remote.RemoteStore
import com.elmetia.app.remote.UsersApi
import com.elmetia.app.ui.CardsActivity
import com.elmetia.app.ui.CategoryActivity
import com.elmetia.app.ui.ItemDetailActivity
import com.elmetia.app.ui.MainActivity
import com.elmetia.app.ui.ReaderActivity
import com.elmetia.app.ui.WallpaperPreviewActivity
import com.elmetia.app.ui.WallpapersActivity
import com.elmetia.stub.StubServer
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CardsTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    /** FileProvider keeps the first test's cache folder as its root; each test has its own. */
    @Before fun forgetFileProviderRoots() {
        // sCache is a private static map. Clearing it through reflection makes the next share
        // build its roots again from this test's context.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Builds the activity with one string extra and runs it through create, start and resume. It
     * then drains the main looper so work posted during setup has run.
     */
    private fun <A : Activity> open(c: Class<A>, key: String, value: String) =
        Robolectric.buildActivity(c, Intent(ctx, c).putExtra(key, value)).setup().also { idle() }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id)!!.text.toString()

    /** Waits (real time) for background threads to post their answers to the main looper. */
    private fun waitFor(what: () -> Boolean) {
        // Up to 100 rounds 50 ms apart, about five seconds in all. It returns silently on timeout,
        // so callers assert the condition again afterwards.
        repeat(100) { idle(); if (what()) return; Thread.sleep(50) }
    }

    /**
     * Lists a view and all its descendants depth-first, with the root first.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** Types [name] into the open name dialog and presses its action. */
    private fun nameDialog(name: String) {
        // Takes the most recently shown dialog, so it must run straight after the click that opens
        // the name dialog. The first EditText inside that dialog receives the name.
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        views(d.window!!.decorView).filterIsInstance<EditText>().first().setText(name)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** The newest image in the gallery, which must stand in Pictures/Elmetia and be done. */
    private fun lastSaved(a: Activity): Bitmap {
        val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // Sorting by _id descending makes the first row the newest insert. Columns are read by
        // their position in the projection: id, relative path, pending flag.
        val id = a.contentResolver.query(uri, arrayOf("_id", "relative_path", "is_pending"), null, null, "_id DESC")!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("Pictures/Elmetia", it.getString(1))
            assertEquals(0, it.getInt(2))
            it.getLong(0)
        }
        // Reopens the saved image through the content resolver, with the row id appended to the
        // collection URI.
        return a.contentResolver.openInputStream(ContentUris.withAppendedId(uri, id))!!.use { BitmapFactory.decodeStream(it) }
    }

    private fun decode(bytes: ByteArray): Bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

    /** The card image that a share chooser started from [a] hands on. */
    private fun sharedCard(a: Activity): Bitmap {
        // nextStartedActivity removes the intent it returns. Callers that started other activities
        // first drain them before sharing.
        val chooser = shadowOf(a).nextStartedActivity
        // The chooser wraps the send intent in EXTRA_INTENT. The last path segment of that
        // intent's EXTRA_STREAM URI is read as a file name under cache/shared_cards.
        val uri = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        return decode(java.io.File(a.cacheDir, "shared_cards/" + uri.lastPathSegment).readBytes())
    }

    @Test
    fun categoryListOpensAnItemAndTheReadMode() {
        val a = open(CategoryActivity::class.java, "cat_id", "morning").get()
        val list = a.findViewById<RecyclerView>(R.id.items_list)!!
        // The morning category lists three items, and the row at position 1 opens morning_2.
        assertEquals(3, list.adapter!!.itemCount)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals("morning_2", shadowOf(a).nextStartedActivity.getStringExtra("item_id"))
        a.findViewById<View>(R.id.btn_read_mode)!!.performClick()
        val read = shadowOf(a).nextStartedActivity
        assertEquals(ReaderActivity::class.java.name, read.component!!.className)
        assertEquals("morning", read.getStringExtra("cat_id"))
    }

    @Test
    fun readerCountsTheRingAdvancesByItselfAndResumesWhereLeft() {
        val a = open(ReaderActivity::class.java, "cat_id", "after_prayer").get()
        // The position text uses Arabic-Indic digits; this one reads item one of three.
        assertEquals("١ / ٣", text(a, R.id.txt_pos))
        // Three taps complete the first item's count, which raises the day's azkar total to 1.
        repeat(3) { a.findViewById<View>(R.id.btn_count)!!.performClick() }
        assertEquals(1, DailyStats(ctx).today().azkar)
        // The move to the next item is posted with a delay; 500 ms of looper time lets it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals("٢ / ٣", text(a, R.id.txt_pos))
        a.findViewById<View>(R.id.btn_next_big)!!.performClick()
        assertEquals("٣ / ٣", text(a, R.id.txt_pos))
        val size = a.findViewById<TextView>(R.id.txt_text)!!.textSize
        a.findViewById<View>(R.id.btn_font_plus)!!.performClick()
        assertTrue(a.findViewById<TextView>(R.id.txt_text)!!.textSize > size)
        // A fresh reader for the same category opens at the stored position, three of three.
        val again = open(ReaderActivity::class.java, "cat_id", "after_prayer").get()
        assertEquals("٣ / ٣", text(again, R.id.txt_pos))
    }

    @Test
    fun itemPageCountsRoundsTogglesTheFavouriteAndCopies() {
        val a = open(ItemDetailActivity::class.java, "item_id", "evening_3").get()
        // Three taps fill evening_3's count, shown as three of three, and add one to the day's
        // azkar.
        repeat(3) { a.findViewById<View>(R.id.counter_tap)!!.performClick() }
        assertEquals("٣ / ٣", text(a, R.id.counter_progress))
        assertEquals(1, DailyStats(ctx).today().azkar)
        a.findViewById<View>(R.id.btn_favorite)!!.performClick()
        assertTrue(FavoritesStore(ctx).isFavorite("evening_3"))
        // Once the item is a favourite, the button text starts with a filled star.
        assertTrue(text(a, R.id.btn_favorite).startsWith("★"))
        a.findViewById<View>(R.id.btn_copy)!!.performClick()
        val clip = (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // The copied text begins with the shown item text; startsWith leaves room for more after
        // it.
        assertTrue(clip.getItemAt(0).text.startsWith(text(a, R.id.detail_text)))
        a.findViewById<View>(R.id.btn_share_text)!!.performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).nextStartedActivity.action)
        // Sharing the text counts as one share for the day.
        assertEquals(1, DailyStats(ctx).sharesToday())
    }

    @Test
    fun itemPageSharesANamedCardSavesItToTheGalleryAndPostsItToTheProfile() {
        StubServer.start()
        // Registers a user with StubServer before the profile post at the end of this test.
        assertTrue(UsersApi.register(ctx, "سارة", null, 30, "female").ok)
        val a = open(ItemDetailActivity::class.java, "item_id", "jami_1").get()
        a.findViewById<View>(R.id.btn_share_card)!!.performClick()
        nameDialog("سارة")
        // The name typed into the dialog is kept as the share name.
        assertEquals("سارة", SettingsStore(ctx).shareName)
        // A card shared from the item page is 1920 pixels tall.
        assertEquals(1920, sharedCard(a).height)
        assertEquals(1, DailyStats(ctx).sharesToday())

        a.findViewById<View>(R.id.btn_save_gallery)!!.performClick()
        // An empty name still lets the gallery save go through.
        nameDialog("")
        assertEquals("تم حفظ البطاقة في المعرض (مجلد Elmetia)", ShadowToast.getTextOfLatestToast())
        assertEquals(1080, lastSaved(a).width)

        a.findViewById<View>(R.id.btn_share_profile)!!.performClick()
        // The profile post runs off the main thread, and its toast shows only after the server has
        // answered.
        waitFor { ShadowToast.getTextOfLatestToast() == "البطاقة اتنشرت على بروفايلك." }
        assertEquals("البطاقة اتنشرت على بروفايلك.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun favouritesListTheStarredItemsWithTheirCategoryAndOpenThem() {
        StubServer.start()
        // Toggling an item that is not yet a favourite adds it.
        FavoritesStore(ctx).toggle("sick_1")
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.openFavorites(); idle()
        val list = a.findViewById<RecyclerView>(R.id.fav_list)!!
        assertEquals(1, list.adapter!!.itemCount)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        val sick = ContentRepository(ctx).category("sick")!!.title
        // The row's badge includes the category title that ContentRepository gives for sick.
        assertTrue(row.findViewById<TextView>(R.id.dikr_badge)!!.text.contains(sick))
        // Drains every intent started so far, so the next read returns only the one the row click
        // starts.
        generateSequence { shadowOf(a).nextStartedActivity }.count()
        row.performClick()
        assertEquals("sick_1", shadowOf(a).nextStartedActivity.getStringExtra("item_id"))
    }

    @Test
    fun studioSavesAndSharesCardsAtTheChosenSizeAndKeepsTheStyle() {
        StubServer.start()
        // The tab extra opens MainActivity on the studio tab.
        val a = Robolectric.buildActivity(MainActivity::class.java,
            Intent(ctx, MainActivity::class.java).putExtra("tab", R.id.nav_studio)).setup().get()
        idle()
        a.findViewById<View>(R.id.btn_size_square)!!.performClick()
        a.findViewById<View>(R.id.btn_save_gallery)!!.performClick()
        val square = lastSaved(a)
        // The square size saves at 1080 × 1080.
        assertEquals(1080 to 1080, square.width to square.height)
        a.findViewById<View>(R.id.btn_size_post)!!.performClick()
        (a.findViewById<ViewGroup>(R.id.theme_row)!!.getChildAt(2)).performClick()
        generateSequence { shadowOf(a).nextStartedActivity }.count()
        a.findViewById<View>(R.id.btn_share_card)!!.performClick()
        val post = sharedCard(a)
        // The post size shares at 1080 × 1350.
        assertEquals(1080 to 1350, post.width to post.height)
        a.findViewById<View>(R.id.btn_save_style)!!.performClick()
        val kept = SettingsStore(ctx).cardStyle()
        // Saving the style keeps the size chosen last, post, rather than the square used for the
        // earlier save.
        assertEquals("post", kept.sizeKey)
        assertTrue(kept.themeKey != "night")
    }

    @Test
    fun studioKeepsTheSavedDedicationWhenItsTabIsOpenedAgain() {
        StubServer.start()
        val a = Robolectric.buildActivity(MainActivity::class.java,
            Intent(ctx, MainActivity::class.java).putExtra("tab", R.id.nav_studio)).setup().get()
        idle()
        // Turns the dedication on and enters a name before saving the style.
        a.findViewById<View>(R.id.switch_dedication)!!.performClick()
        a.findViewById<EditText>(R.id.dedication_name)!!.setText("مريم")
        a.findViewById<View>(R.id.btn_save_style)!!.performClick()
        val nav = a.findViewById<BottomNavigationView>(R.id.bottom_nav)!!
        // Leaving the tab and coming back rebuilds the studio. Saving again must still carry the
        // name, now stored with its prefix.
        nav.selectedItemId = R.id.nav_home; idle()
        nav.selectedItemId = R.id.nav_studio; idle()
        a.findViewById<View>(R.id.btn_save_style)!!.performClick()
        assertEquals("دعاء لـمريم", SettingsStore(ctx).cardStyle().dedication)
    }

    @Test
    fun cardsPageGivesTheDuaOfTheDayAndTheDuasOfAState() {
        StubServer.start()
        val a = Robolectric.buildActivity(CardsActivity::class.java).setup().get()
        idle()
        val all = views(a.window.decorView)
        val jami = ContentRepository(ctx).itemsIn("jami")
        // The dua of the day is chosen by epoch day modulo the number of jami items. For example,
        // with 10 items, epoch day 20003 gives index 3.
        val today = jami[(LocalDate.now().toEpochDay() % jami.size).toInt()]
        assertTrue(all.any { it is TextView && it.text.toString() == today.text })
        // Taps the chip for the travel state, matched by its label prefix.
        all.first { it is com.google.android.material.chip.Chip && it.text.startsWith("سفر") }.performClick()
        val travel = ContentRepository(ctx).itemsIn("travel")
        val shown = views(a.window.decorView).filterIsInstance<TextView>()
        assertTrue(travel.all { d -> shown.any { it.text.toString() == d.text } })
        // Copy buttons are found by their label, and the first one belongs to the first travel
        // dua.
        shown.first { it.text.toString() == "نسخ" }.performClick()
        val clip = (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // The clip holds the dua text and its reference on separate lines.
        assertEquals(travel[0].text + "\n" + travel[0].ref, clip.getItemAt(0).text.toString())
        // The card button opens the name dialog first. With an empty name, the shared card is
        // still 1920 pixels tall.
        shown.first { it.text.toString() == "بطاقة" }.performClick()
        nameDialog("")
        assertEquals(1920, sharedCard(a).height)
    }

    @Test
    fun cardsPageOffersTheStreakCardAndSendsTheNameToTheHonourBoard() {
        StubServer.start()
        // Seeds a streak of 7 that ends today. commit writes it synchronously, before the activity
        // reads it.
        ctx.getSharedPreferences("streak", 0).edit()
            .putLong("lastDay", LocalDate.now().toEpochDay()).putInt("count", 7).commit()
        val a = Robolectric.buildActivity(CardsActivity::class.java).setup().get()
        idle()
        val all = views(a.window.decorView).filterIsInstance<TextView>()
        assertTrue(all.any { it.text.toString() == "بطاقة «أكملت 7 يومًا»" })
        // The first EditText on the page takes the name that is sent to the honour board.
        all.filterIsInstance<EditText>().first().setText("Nour_7")
        all.first { it.text.toString() == "أرسل اسمي" }.performClick()
        // Waits for pendingReview to turn true, after which StubServer holds a record with this
        // name and a day count read as a Long.
        waitFor { com.elmetia.app.quran.StreakStore(ctx).pendingReview }
        assertTrue(StubServer.honors.values.any { it["name"] == "Nour_7" && it["days"] == 7L })
    }

    /**
     * A solid-colour 400 × 300 PNG, so pixel checks on the saved copy can tell the background
     * apart from the watermark.
     */
    private fun png(color: Int) = java.io.ByteArrayOutputStream().also {
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    private fun installWallpapers() {
        StubServer.start()
        // The red channel is 32 in this colour and 64 in the next, both below the thresholds that
        // the watermark checks use.
        StubServer.files["wallimg/dunes.png"] = png(0xFF203040.toInt())
        StubServer.files["wallimg/dome.png"] = png(0xFF402010.toInt())
        // Two categories with one image each; mosques turns its watermark off with wm.on set to
        // false.
        val pack = """{"categories":[{"id":"nature","title":"طبيعة"},{"id":"mosques","title":"مساجد","wm":{"on":false}}],
            "items":[{"id":"dunes","cat":"nature","img":"wallimg/dunes.png"},{"id":"dome","cat":"mosques","img":"wallimg/dome.png"}]}"""
        // Installs the pack directly into RemoteStore under id w with type wallpapers, with the
        // two PNGs served by StubServer.
        assertTrue(RemoteStore(ctx).swap(mapOf("w.json" to pack.toByteArray()),
            mapOf("w" to Installed("w", "wallpapers", 1, "", "w.json")), "{}".toByteArray(), ByteArray(0)))
        RemotePrefs(ctx).lastFetch = System.currentTimeMillis()
    }

    @Test
    fun wallpaperGalleryPagesByCategoryShowsThumbsAndOpensThePreview() {
        installWallpapers()
        val a = Robolectric.buildActivity(WallpapersActivity::class.java).setup().get()
        idle()
        val pager = a.findViewById<ViewPager2>(R.id.wall_pager)!!
        // The pager has one page per category, and each page is matched by one chip.
        assertEquals(2, pager.adapter!!.itemCount)
        val chips = a.findViewById<ViewGroup>(R.id.wall_cats)!!
        assertEquals(2, chips.childCount)
        // Tapping the second chip moves the pager to page 1.
        chips.getChildAt(1).performClick(); idle()
        assertEquals(1, pager.currentItem)
        pager.setCurrentItem(0, false); idle()
        val thumb = { views(pager).filterIsInstance<android.widget.ImageView>().firstOrNull { it.id == R.id.wall_thumb } }
        // Thumbnails load in the background, so this waits until the first wall_thumb has a
        // drawable.
        waitFor { thumb()?.drawable != null }
        assertTrue(thumb()!!.drawable != null)
        (thumb()!!.parent as View).let { generateSequence(it) { v -> v.parent as? View }.first { v -> v.hasOnClickListeners() } }.performClick()
        val open = shadowOf(a).nextStartedActivity
        assertEquals("wallimg/dunes.png", open.getStringExtra("img"))
        assertEquals("nature", open.getStringExtra("cat"))
    }

    @Test
    fun wallpapersThatArriveWhileTheGalleryWaitsAreShown() {
        RemotePrefs(ctx).lastFetch = System.currentTimeMillis()
        val a = Robolectric.buildActivity(WallpapersActivity::class.java).setup().get()
        idle()
        // With nothing installed, the gallery opens on its empty view.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.wall_empty)!!.visibility)
        installWallpapers()
        com.elmetia.app.remote.RemoteContent.load(ctx)
        // Two seconds of looper time let the gallery pick up the loaded pack and swap the empty
        // view for the pager.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(View.GONE, a.findViewById<View>(R.id.wall_empty)!!.visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.wall_pager)!!.visibility)
    }

    /** Opens the preview of wallimg/[img] in [cat], saves it to the gallery and returns the saved image. */
    private fun savedWallpaper(img: String, cat: String): Bitmap {
        installWallpapers()
        val a = Robolectric.buildActivity(WallpaperPreviewActivity::class.java, Intent(ctx, WallpaperPreviewActivity::class.java)
            .putExtra("img", "wallimg/$img.png").putExtra("cat", cat)).setup().get()
        // The full image loads off the main thread, so the save waits until it is shown.
        waitFor { a.findViewById<android.widget.ImageView>(R.id.wall_full)!!.drawable != null }
        a.findViewById<View>(R.id.btn_wall_save)!!.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "تم حفظ الخلفية في المعرض (مجلد Elmetia)" }
        return lastSaved(a)
    }

    @Test
    fun wallpaperPreviewSavesAWatermarkedCopyToTheGallery() {
        val saved = savedWallpaper("dunes", "nature")
        // A band counts as bright if any pixel in it has red over 120. The background's red is 32,
        // so only the watermark can pass.
        fun bright(y0: Int, y1: Int) = (y0 until y1).any { y -> (0 until saved.width).any { x -> android.graphics.Color.red(saved.getPixel(x, y)) > 120 } }
        // The nature image gets a watermark somewhere in its bottom quarter and nothing in its top
        // half.
        assertTrue(bright(saved.height * 3 / 4, saved.height))
        assertFalse(bright(0, saved.height / 2))
    }

    @Test
    fun wallpaperWatermarkFollowsItsCategoryAndMissingImagesOrPacksSayNothingIsThere() {
        val saved = savedWallpaper("dome", "mosques")
        // With the watermark off for mosques, the column 20 pixels from the right edge stays at
        // the background red of 64, below 100 from top to bottom.
        assertTrue((0 until saved.height).all { y -> android.graphics.Color.red(saved.getPixel(saved.width - 20, y)) < 100 })

        val gone = Robolectric.buildActivity(WallpaperPreviewActivity::class.java, Intent(ctx, WallpaperPreviewActivity::class.java)
            .putExtra("img", "wallimg/absent.png")).setup().get()
        // An image absent from the store makes the preview finish on its own.
        waitFor { gone.isFinishing }
        assertTrue(gone.isFinishing)

        // Swapping in an empty store and reloading leaves no wallpaper pack. After 13 seconds of
        // looper time the gallery shows its empty message.
        RemoteStore(ctx).swap(emptyMap(), emptyMap(), "{}".toByteArray(), ByteArray(0))
        com.elmetia.app.remote.RemoteContent.load(ctx)
        val empty = Robolectric.buildActivity(WallpapersActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13))
        assertEquals("لا توجد خلفيات هنا بعد", text(empty, R.id.wall_empty))
    }

    @Test
    fun cardSharesStopAtTheDailyCapThatTheRulesGive() {
        StubServer.start()
        // Five shares are already recorded for today, and the toast names a cap of 5.
        repeat(5) { DailyStats(ctx).recordShare() }
        val a = open(ItemDetailActivity::class.java, "item_id", "jami_1").get()
        a.findViewById<View>(R.id.btn_share_card)!!.performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("وصلت حد البطاقات اليوم (5"))
        // Once the cap is reached, neither the name dialog nor the chooser opens.
        assertEquals(null, ShadowDialog.getLatestDialog())
        assertEquals(null, shadowOf(a).nextStartedActivity)
    }

    @Test
    fun aCategoryHiddenFromTheUserOrUnknownClosesItsListAndReader() {
        // women_hayd stays closed until the gender is female, and an unknown id closes the reader
        // as well.
        assertTrue(open(CategoryActivity::class.java, "cat_id", "women_hayd").get().isFinishing)
        assertTrue(open(ReaderActivity::class.java, "cat_id", "nothing").get().isFinishing)
        SettingsStore(ctx).gender = "female"
        assertFalse(open(CategoryActivity::class.java, "cat_id", "women_hayd").get().isFinishing)
    }

    @Test
    fun anOrnamentStrokeWithASingleDashValueIsDrawnSolid() {
        val bmp = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
        // floatArrayOf(6f) is the single dash value that the test name refers to; the stroke
        // colour is white.
        val op = Ornaments.Op("M0 0 L400 0", floatArrayOf(1f, 0f, 0f, 1f, 0f, 100f), 1f, null, "#ffffff", 4f, floatArrayOf(6f))
        Ornaments.draw(ctx, Canvas(bmp), 400, 400, Ornaments.Orn("k", "l", false, listOf(op)), Color.RED, Color.BLACK)
        // Passes when some row from y 70 to 90 has red above 200 at every x from 100 to 300, which
        // is one unbroken run.
        assertTrue((70..90).any { y -> (100..300).all { x -> Color.red(bmp.getPixel(x, y)) > 200 } })
    }
}
