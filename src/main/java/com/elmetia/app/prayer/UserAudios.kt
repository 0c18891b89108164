/*
 * Keeps a list of imported audio items in memory, backed by a JSON array in shared preferences,
 * with the audio bytes stored as files in a private folder. The first public call loads the list
 * once. import checks a content URI, copies it, probes the copy's metadata, then adds it to the
 * list and saves. delete removes the file and the entry, and clears any adhan slot that still
 * points at it. Changes always replace the whole list, so anyone reading items gets a consistent
 * snapshot.
 */
package com.elmetia.app.prayer

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.elmetia.app.data.SettingsStore
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Registry for user-imported audio: own folder, size cap, max items.
 */
object UserAudios {
    const val MAX_BYTES = 10L * 1024 * 1024
    const val MAX_ITEMS = 20
    private const val PREFS = "user_audios"
    private const val KEY = "items"

    /**
     * Never changed in place: writers assign a new list, so a reader never sees a list that is
     * only half updated.
     */
    @Volatile var items: List<UserAudio> = emptyList()
        private set
    @Volatile private var loaded = false

    private fun dir(ctx: Context) = File(ctx.filesDir, "user_audio")

    @Synchronized
    fun load(ctx: Context) {
        items = try {
            val arr = JSONArray(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "[]"))
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                val f = File(dir(ctx), o.getString("id") + ".mp3")
                // Entries whose file is missing are dropped here. The stored JSON keeps them until
                // the next save rewrites it.
                if (!f.isFile) null
                else UserAudio(o.getString("id"), o.getString("label"), f, o.optInt("seconds", 0))
            }.filterNotNull()
        } catch (_: Throwable) { emptyList() }
        // Set after parsing, so no thread sees loaded before items is filled. A failed parse
        // still leaves an empty list and is not tried again by ensureLoaded.
        loaded = true
    }

    /**
     * Has no lock itself, but load is synchronized, so two racing first calls just load twice.
     */
    fun ensureLoaded(ctx: Context) { if (!loaded) load(ctx) }

    fun byId(ctx: Context, id: String): UserAudio? { ensureLoaded(ctx); return items.firstOrNull { it.id == id } }

    fun voices(ctx: Context): List<AdhanVoice> { ensureLoaded(ctx); return items.map { AdhanVoice(it.id, it.label, false, false, true) } }

    sealed class ImportResult { data class Ok(val audio: UserAudio) : ImportResult(); data class Fail(val reason: String) : ImportResult() }

    /**
     * Validate + copy the audio at [uri]. Rejects non-audio, >10 MB, and items beyond 20.
     */
    @Synchronized
    fun import(ctx: Context, uri: Uri, displayName: String?): ImportResult {
        ensureLoaded(ctx)
        if (items.size >= MAX_ITEMS) return ImportResult.Fail("وصلت للحد الأقصى (٢٠ صوتًا). احذف صوتًا أولًا")
        val type = try { ctx.contentResolver.getType(uri) } catch (_: Throwable) { null }
        if (type == null || !type.startsWith("audio/")) return ImportResult.Fail("الملف المختار ليس ملفًا صوتيًا")
        // A null descriptor or an unknown length (AssetFileDescriptor reports -1) both become -1
        // and are rejected below.
        val size = try {
            ctx.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
        } catch (_: Throwable) { -1L }
        if (size < 0) return ImportResult.Fail("تعذّر قراءة الملف")
        if (size > MAX_BYTES) return ImportResult.Fail("الملف أكبر من ١٠ ميجا")
        val id = "u" + System.currentTimeMillis().toString(36)
        // Always named id plus .mp3, whatever the source type, because load rebuilds the path from
        // the id in the same way.
        val target = File(dir(ctx), "$id.mp3")
        try {
            dir(ctx).mkdirs()
            ctx.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(target).use { out -> input.copyTo(out) }
            } ?: return ImportResult.Fail("تعذّر قراءة الملف")
        } catch (_: Throwable) {
            try { target.delete() } catch (_: Throwable) {}
            return ImportResult.Fail("تعذّر حفظ الملف")
        }
        val seconds: Int
        val label: String
        try {
            val mmr = MediaMetadataRetriever()
            val dur: Long
            val hasAudio: Boolean
            try {
                mmr.setDataSource(target.absolutePath)
                dur = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                hasAudio = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) == "yes"
            } finally {
                mmr.release()
            }
            // The copy must report an audio track and a positive duration. Otherwise it is deleted
            // so that no orphan file is left behind.
            if (!hasAudio || dur <= 0) { target.delete(); return ImportResult.Fail("الملف ليس صوتًا صالحًا") }
            // Milliseconds are truncated to whole seconds, so 4500 ms gives 4.
            seconds = (dur / 1000).toInt()
            // For example, "Fajr call.mp3" becomes "Fajr call". A name that ends up blank falls
            // back to the default, and the label is capped at 40 characters.
            label = (displayName ?: "صوتي").substringBeforeLast('.').trim().take(40).ifEmpty { "صوتي" }
        } catch (_: Throwable) {
            target.delete()
            return ImportResult.Fail("الملف ليس صوتًا صالحًا")
        }
        val item = UserAudio(id, label, target, seconds)
        // The in-memory list is updated before save, because save serializes items.
        items = items + item
        save(ctx)
        return ImportResult.Ok(item)
    }

    /** Delete an item + its audio; clear any adhan slots that used it. */
    @Synchronized
    fun delete(ctx: Context, id: String) {
        ensureLoaded(ctx)
        val it = items.firstOrNull { x -> x.id == id } ?: return
        try { it.file.delete() } catch (_: Throwable) {}
        items = items.filter { x -> x.id != id }
        save(ctx)
        val store = SettingsStore(ctx)
        // Any prayer slot whose stored voice equals the removed id is reset to the empty string.
        listOf("الفجر", "الظهر", "العصر", "المغرب", "العشاء", "الجمعة").forEach { s ->
            if (store.adhanVoice(s) == id) store.setAdhanVoice(s, "")
        }
    }

    /**
     * Only id, label and seconds are persisted, since the file path is derived from the id.
     * apply() writes in the background.
     */
    private fun save(ctx: Context) {
        val arr = JSONArray()
        items.forEach { arr.put(JSONObject().put("id", it.id).put("label", it.label).put("seconds", it.seconds)) }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, arr.toString()).apply()
    }
}
