/*
 * Keeps a snapshot list of audio clips taken from installed packs and answers lookups by id or by
 * use. load() reads the remote preferences and the store, keeps enabled "audio" packs whose file
 * exists, and replaces items in one write. Every lookup first calls ensureLoaded(), and
 * RemoteContent.load() calls load() again on each content reload.
 */
package com.elmetia.app.remote

import android.content.Context
import java.io.File

/**
 * The audio clips delivered by installed, enabled "audio" packs whose file is
 * present on disk, grouped by their use ("adhan", "notify", "night").
 *
 * The list is built fully and published by one volatile swap, so a reader on
 * another thread never sees a half-built list.
 */
object RemoteAudios {

    /** @Volatile: rebuilt under a lock and read from other threads. */
    @Volatile var items: List<RemoteAudio> = emptyList()
        private set

    /** Set at the end of every load(), so ensureLoaded() loads only once. */
    @Volatile private var loaded = false

    /**
     * Rebuild from the installed packs. Any failure publishes an empty list.
     */
    @Synchronized fun load(ctx: Context) {
        val built: List<RemoteAudio> = try {
            val prefs = RemotePrefs(ctx)
            if (!prefs.enabled) emptyList()
            else {
                val store = RemoteStore(ctx)
                store.installed().values
                    .filter {
                        it.type == "audio" && it.id !in prefs.disabledPacks
                    }
                    .mapNotNull { p ->
                        val f = File(store.current, p.file)
                        // Packs whose file is missing under the store's current directory are
                        // dropped, and an empty label falls back to the pack id.
                        if (!f.isFile) null
                        else RemoteAudio(
                            p.id,
                            p.label.ifEmpty { p.id },
                            p.use,
                            p.fajr,
                            f,
                        )
                    }
            }
        } catch (e: Throwable) {
            emptyList()
        }
        items = built
        // Set after the publish, so ensureLoaded() on another thread waits for the first build.
        loaded = true
    }

    /** Loads the list on first use only. */
    fun ensureLoaded(ctx: Context) {
        if (!loaded) synchronized(this) { if (!loaded) load(ctx) }
    }

    /** The clip with the given id, or null if no installed pack provides it. */
    fun byId(ctx: Context, id: String): RemoteAudio? {
        ensureLoaded(ctx)
        // Reads the snapshot once; if two clips share an id, the first in the installed map's
        // iteration order wins.
        return items.firstOrNull { it.id == id }
    }

    /** The clips with use=="adhan". */
    fun adhanVoices(ctx: Context): List<RemoteAudio> {
        ensureLoaded(ctx); return items.filter { it.use == "adhan" }
    }

    /** The clips with use=="notify". */
    fun notifyClips(ctx: Context): List<RemoteAudio> {
        ensureLoaded(ctx); return items.filter { it.use == "notify" }
    }

    /** The clips with use=="night". */
    fun nightClips(ctx: Context): List<RemoteAudio> {
        ensureLoaded(ctx); return items.filter { it.use == "night" }
    }
}
