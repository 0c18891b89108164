/*
 * The listening screen's catalogue: reciters, each with one or more styles, and the per-ayah clip
 * URLs of a style. A style with qf > 0 plays per-ayah clips, listed by the Quran Foundation API
 * (recitation id qf); one with qf 0 plays whole-surah files at surahBase + "NNN.mp3".
 */
package com.elmetia.app.quran

import android.content.Context
import com.elmetia.app.util.Servers
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object QuranAudio {

    class Reciter(val name: String, val styles: List<Style>)

    /** qf: recitation id for per-ayah clips, or 0 for whole-surah files; surahBase null: none. */
    class Style(val label: String, val qf: Int, val surahBase: String?)

    class Clip(val ayah: Int, val url: String)

    private const val API = "https://api.quran.com/api/v4/recitations/"
    private const val VERSES = "https://verses.quran.com/"

    fun reciters(ctx: Context): List<Reciter> = listOf(
        Reciter("عبد الباسط عبد الصمد", listOf(
            Style("مرتّل", 2, null),
            Style("مجوّد", 1, null),
        )),
        Reciter("محمود خليل الحصري", listOf(Style("مرتّل", 6, null))),
        Reciter("محمد صديق المنشاوي", listOf(
            Style("مرتّل", 9, null),
            Style("مجوّد", 8, null),
        )),
        Reciter("محمد رفعت", listOf(Style("السورة كاملة", 0, "https://server14.mp3quran.net/refat/"))),
        Reciter("أحمد نعينع", listOf(Style("السورة كاملة", 0, "https://server11.mp3quran.net/ahmad_nu/"))),
    )

    /** Blocking: every page of the surah's audio files, one clip per ayah in ayah order. */
    fun fetchClips(qf: Int, surahId: Int): List<Clip> {
        val clips = ArrayList<Clip>()
        var page = 1
        while (page > 0) {
            val j = JSONObject(get("$API$qf/by_chapter/$surahId?per_page=50&page=$page"))
            val files = j.getJSONArray("audio_files")
            for (i in 0 until files.length()) {
                val f = files.getJSONObject(i)
                val url = f.getString("url")
                val abs = when {
                    url.startsWith("http") -> url
                    url.startsWith("//") -> "https:$url"
                    else -> VERSES + url
                }
                clips += Clip(f.getString("verse_key").substringAfter(':').toInt(), abs)
            }
            page = j.optJSONObject("pagination")?.optInt("next_page", 0) ?: 0
        }
        return clips.sortedBy { it.ayah }
    }

    private fun get(url: String): String {
        val c = URL(Servers.url(url)).openConnection() as HttpURLConnection
        c.connectTimeout = 12000; c.readTimeout = 15000
        c.setRequestProperty("User-Agent", "Elmetia-Android")
        try {
            if (c.responseCode !in 200..299) throw RuntimeException("http ${c.responseCode}")
            return c.inputStream.bufferedReader().use { it.readText() }
        } finally {
            c.disconnect()
        }
    }
}
