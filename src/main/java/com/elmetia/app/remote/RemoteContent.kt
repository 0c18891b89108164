/*
 * Rebuilds the app's pack-driven state from the installed packs and keeps it up to date. load()
 * reads each enabled pack and sorts it by type into local builders; only after the whole pass does
 * it publish every list, the hidden flags, the config and the wallpaper index, and then rebuild
 * RemoteAudios. start() runs the guard and a first load synchronously, schedules markHealthy for
 * 30 s later, and starts a worker that syncs. Only an "applied" result reloads, posts notices and
 * calls onChanged on the main thread. The colours getter filters allColours by season window on
 * every read.
 */
package com.elmetia.app.remote

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.elmetia.app.announce.AnnouncementWorker
import com.elmetia.app.card.CardTheme
import com.elmetia.app.card.Ornaments
import com.elmetia.app.data.Activation
import com.elmetia.app.data.SettingsStore
import java.io.File

/**
 * Merges every installed, enabled pack into one runtime state — colours,
 * backgrounds, ornaments, radio stations, adhkar, wallpapers and config — and
 * tells the open screens to repaint after a background sync changed it.
 *
 * When loading fails, everything is published empty (or null) instead of a
 * half-built state.
 */
object RemoteContent {

    /** The theme colours from the colours packs, before the season window.
     *  @Volatile: this is rebuilt on a worker thread and read from others. */
    @Volatile var allColours: List<CardTheme> = emptyList()

    /** Backgrounds from the installed backgrounds packs. */
    @Volatile var backgrounds: List<RemoteValidators.RemoteBg> = emptyList()

    /** Ornaments parsed from the installed ornaments packs. */
    @Volatile var ornaments: List<Ornaments.Orn> = emptyList()

    /** Radio stations merged across every installed, enabled radio pack. */
    @Volatile var stations: List<RemoteValidators.RemoteStation> = emptyList()

    /** The wallpaper index. Its "women_" categories and items are removed
     *  unless the user is female or holds the "all" activation. */
    @Volatile var wallpapers: RemoteValidators.WallpaperIndex? = null

    /** The adhkar items and the categories they carry, merged across every
     *  installed, enabled adhkar pack. */
    @Volatile var adhkar: List<RemoteAdhkar.Item> = emptyList()

    @Volatile var adhkarCats: List<RemoteAdhkar.Cat> = emptyList()

    /** Raw text of the last radio pack read, kept for the radio meta. */
    @Volatile var radioMetaText: String? = null

    /** The colours the app draws from: [allColours] minus those whose season
     *  window does not include today's date on the phone's clock. */
    val colours: List<CardTheme>
        get() {
            // Computed on each read, so a theme enters or leaves the list when the date crosses
            // its window without any reload; a theme with no window entry is always kept, through
            // the ?: true.
            val today = RemoteSeasons.today()
            // Read once into a local, so all themes are tested against the same map even if load()
            // swaps seasons in the meantime.
            val windows = seasons
            return allColours.filter { t ->
                windows[t.key]?.let { (from, until) ->
                    RemoteSeasons.inWindow(from, until, today)
                } ?: true
            }
        }

    /** theme key → (from, until) season window. */
    @Volatile var seasons: Map<String, Pair<Int, Int>> = emptyMap()

    /**
     * Recompute from whatever is installed. A failure publishes empty lists
     * and null values instead of a half-built state; each list is swapped in
     * with one volatile write at the end.
     */
    fun load(ctx: Context) {
        val colours = ArrayList<CardTheme>()
        val bgs = ArrayList<RemoteValidators.RemoteBg>()
        val orn = ArrayList<Ornaments.Orn>()
        val sta = ArrayList<RemoteValidators.RemoteStation>()
        var metaText: String? = null
        var walls: RemoteValidators.WallpaperIndex? = null
        val adzart = ArrayList<RemoteAdhkar.Item>()
        val adzCats = ArrayList<RemoteAdhkar.Cat>()
        // Collected here and handed to RemoteFlags.setHidden after the loop, not stored on this
        // object.
        val hiddenKeys = HashSet<String>()
        val win = HashMap<String, Pair<Int, Int>>()
        var startCfg: RemoteValidators.RemoteConfig? = null
        try {
            val prefs = RemotePrefs(ctx)
            if (!prefs.enabled) {
                // Remote content is switched off: publish nothing.
            } else {
                val store = RemoteStore(ctx)
                for ((id, p) in store.installed()) {
                    if (id in prefs.disabledPacks) continue
                    // A pack whose bytes can't be read is skipped, and a type not listed in the
                    // when contributes nothing.
                    val raw = store.readPack(id)?.toString(Charsets.UTF_8) ?: continue
                    when (p.type) {
                        "wallpapers" -> {
                            // Each valid wallpapers pack replaces the index taken from an earlier
                            // one, so only the last one read survives.
                            val w = RemoteValidators.wallpapers(raw) ?: continue
                            // The "women_" branch is kept only for a female
                            // user or an "all" activation.
                            val female = try { SettingsStore(ctx).gender == "female" }
                                         catch (_: Throwable) { false }
                            // A failing settings or activation lookup counts as false; when both
                            // are false, the women_ entries are filtered out.
                            val allAccess = try { Activation.has(ctx, "all") }
                                            catch (_: Throwable) { false }
                            walls = if (female || allAccess) w else w.copy(
                                cats = w.cats.filter {
                                    !it.id.startsWith("women_")
                                },
                                items = w.items.filter {
                                    // An item is dropped if either its own id or its category id
                                    // starts with women_, so women_ items filed under a general
                                    // category are removed too.
                                    !it.id.startsWith("women_") &&
                                    !it.cat.startsWith("women_")
                                })
                        }
                        "adhkar" -> {
                            // Adhkar items and categories are appended pack after pack, with no
                            // de-duplication.
                            val pack = RemoteAdhkar.validate(raw) ?: continue
                            adzart.addAll(pack.items)
                            adzCats.addAll(pack.cats)
                        }
                        // A later valid config pack replaces an earlier one.
                        "config" -> {
                            val cfg = RemoteValidators.config(raw) ?: continue
                            startCfg = cfg
                        }
                        "ornaments" -> {
                            val arr = RemoteValidators.ornaments(raw) ?: continue
                            orn.addAll(Ornaments.parseArray(arr))
                        }
                        "flags" -> {
                            val f = RemoteFlags.parse(raw) ?: continue
                            hiddenKeys.addAll(f)
                        }
                        "radio" -> {
                            // Unlike the other types, a radio pack that fails validation is not
                            // skipped: it adds no stations, but its raw text still becomes
                            // metaText, and a later radio pack overwrites it.
                            val list = RemoteValidators.radio(raw)
                            if (list != null) sta.addAll(list)
                            metaText = raw
                        }
                        "colours" -> {
                            val valid = RemoteValidators.colours(raw) ?: continue
                            // Themes accumulate across colours packs, but in the season map a
                            // later pack's window overwrites an earlier pack's window for the same
                            // theme key.
                            colours.addAll(valid)
                            // The season windows are read from the same bytes.
                            win.putAll(RemoteSeasons.windows(raw))
                        }
                        "backgrounds" -> {
                            val valid = RemoteValidators.backgrounds(raw) ?: continue
                            bgs.addAll(valid)
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // Any throw, even after several packs were merged, discards everything gathered so
            // far, so the publish below sets empty lists and nulls.
            colours.clear(); bgs.clear(); orn.clear(); sta.clear(); adzart.clear(); adzCats.clear()
            hiddenKeys.clear(); win.clear(); startCfg = null; metaText = null
            walls = null
        }
        // One volatile replacement per list: never an empty or torn read.
        allColours = colours
        seasons = win
        backgrounds = bgs
        ornaments = orn
        stations = sta
        adhkar = adzart
        adhkarCats = adzCats
        RemoteFlags.hidden = hiddenKeys
        config = startCfg
        wallpapers = walls
        radioMetaText = metaText
        // Audio clips are rebuilt on every content load, and this call also marks RemoteAudios as
        // loaded.
        RemoteAudios.load(ctx)
    }

    /** The config from the last valid installed config pack. */
    @Volatile var config: RemoteValidators.RemoteConfig? = null

    /** Fired on the main thread after a background sync applied new content
     *  and [load] ran, so the open screens repaint. */
    @Volatile var onChanged: (() -> Unit)? = null

    /** Run the startup guard, load the installed packs, mark the start healthy
     *  after 30 s, and sync on a background thread. All errors are contained. */
    fun start(ctx: Context, appVersion: Int) {
        // The application context is used for the delayed task and the worker thread, so neither
        // keeps a reference to the context passed in.
        val app = ctx.applicationContext
        try {
            // The guard runs before the first load, and markHealthy fires only 30 s later, so a
            // start that dies within that time never reaches markHealthy.
            RemoteGuard.onStart(app)
            load(app)
            Handler(Looper.getMainLooper()).postDelayed(
                { RemoteGuard.markHealthy(app) },
                30_000L,
            )
            // An audio-only sync runs when the current index lists an audio
            // pack that is not installed and the last fetch is more than ten
            // minutes old.
            val audioMissing = try {
                val store = RemoteStore(app)
                val indexFile = File(store.current, "index.json")
                if (!indexFile.isFile) false
                else {
                    // parse receives appVersion; a null result makes the any() check false, as
                    // does any exception while reading the index.
                    val idx = RemoteIndexParser.parse(indexFile.readBytes(), appVersion)
                    val have = store.installed().keys
                    idx?.packs?.any {
                        it.type == "audio" && it.id !in have } == true
                }
            } catch (e: Throwable) { false }
            // Example: an audio pack is listed but not installed, and lastFetch was 5 minutes ago;
            // 300,000 ms is not over 600,000, so the sync runs with audioOnly false.
            val audioRecovery = audioMissing &&
                System.currentTimeMillis() - RemotePrefs(app).lastFetch > 600_000L
            Thread {
                try {
                    val out = RemoteSync.sync(app, appVersion, audioOnly = audioRecovery)
                    // Any other outcome leaves the published state untouched and fires no
                    // callback.
                    if (out == "applied") {
                        load(app)
                        postNotices(app, appVersion)
                        // onChanged is read and invoked on the main thread, and a throwing
                        // callback is swallowed so it can't reach the main looper.
                        Handler(Looper.getMainLooper()).post {
                            try { onChanged?.invoke() } catch (_: Throwable) {}
                        }
                    }
                } catch (e: Throwable) {   // a failed refresh must never crash the worker
                }
            }.start()
        } catch (e: Throwable) { /* startup bookkeeping must never crash */ }
    }

    /**
     * Hand the text of each installed, enabled notices pack to
     * AnnouncementWorker.
     */
    private fun postNotices(ctx: Context, appVersion: Int) {
        try {
            val store = RemoteStore(ctx)
            val prefs = RemotePrefs(ctx)
            for ((id, p) in store.installed()) {
                // Called only after an applied sync, never at startup, so notices are checked only
                // when new content was installed.
                if (p.type != "notices" || id in prefs.disabledPacks) continue
                val line = store.readPack(id)?.toString(Charsets.UTF_8) ?: continue
                // Every enabled notices pack is handed over on each applied sync, not just the
                // packs that sync installed.
                AnnouncementWorker.check(ctx, null, line)
            }
        } catch (_: Throwable) { /* a notice must never crash the update */ }
    }
}
