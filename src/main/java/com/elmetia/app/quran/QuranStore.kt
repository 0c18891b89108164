/*
 * Loads Quran surah data from JSON assets under quran/ and turns it into immutable data classes.
 * The surah list is parsed once and kept in a volatile field, while single surahs are parsed on
 * demand and held in an LRU cache of three entries keyed by surah id. Both paths go through read,
 * so a missing file or required key throws.
 */
package com.elmetia.app.quran

import android.content.Context
import android.util.LruCache
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Offline Quran Tajweed store.
 * Data files in assets/quran:
 *   index.json      {s,name,n,type}
 *   surah_NNN.json  {s,name,type,bismillah,ayahs:[{n,t:plain,j:tajweed}]}
 */
object QuranStore {

    data class SurahMeta(val id: Int, val name: String, val ayahCount: Int, val type: String) {
        val typeLabel: String get() = if (type == "makkah") "مكية" else "مدنية"
    }

    data class Ayah(val n: Int, val plain: String, val tajweed: String)

    data class Surah(
        val id: Int, val name: String, val type: String,
        val bismillah: Boolean, val ayahs: List<Ayah>
    ) {
        val typeLabel: String get() = if (type == "makkah") "مكية" else "مدنية"
    }

    @Volatile
    private var index: List<SurahMeta>? = null
    private val cache = LruCache<Int, Surah>(3)

    private fun loadIndex(context: Context): List<SurahMeta> {
        // Returns the list from an earlier successful parse, so index.json is not read again after
        // that.
        index?.let { return it }
        val arr = JSONArray(read(context, "index.json"))
        return List(arr.length()) { i ->
            val o = arr.getJSONObject(i)
            SurahMeta(o.getInt("s"), o.getString("name"), o.getInt("n"), o.getString("type"))
        }.also { index = it }
    }

    fun list(context: Context): List<SurahMeta> = loadIndex(context)

    fun surah(context: Context, id: Int): Surah {
        cache.get(id)?.let { return it }
        // The id is zero-padded to three digits, for example 7 becomes surah_007.json, and
        // Locale.US keeps the digits ASCII.
        val json = JSONObject(read(context, "surah_%03d.json".format(Locale.US, id)))
        val arr = json.getJSONArray("ayahs")
        val ayahs = List(arr.length()) { i ->
            val o = arr.getJSONObject(i)
            Ayah(o.getInt("n"), o.getString("t"), o.getString("j"))
        }
        // A missing bismillah key yields false through optBoolean, while every other key here is
        // required.
        val s = Surah(
            json.getInt("s"), json.getString("name"), json.getString("type"),
            json.optBoolean("bismillah"), ayahs
        )
        cache.put(id, s)
        return s
    }

    private fun read(context: Context, name: String): String =
        context.assets.open("quran/$name").bufferedReader(Charsets.UTF_8).use { it.readText() }
}
