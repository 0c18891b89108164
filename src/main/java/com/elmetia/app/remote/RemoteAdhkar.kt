/*
 * Turns a JSON string into a Pack of optional categories and one or more items, or returns null.
 * It returns null at the first broken rule, or when org.json throws on malformed JSON, a missing
 * key or a wrong type. Declared categories are checked first and their ids are gathered in catIds.
 * An item's cat must then be either the built-in "general" or one of those ids.
 */
package com.elmetia.app.remote

import org.json.JSONArray
import org.json.JSONObject

/**
 * Validates a remote adhkar pack: remote duas must carry the [ID_PREFIX]
 * prefix, use a known or remote-declared `cat`, have no HTML, and respect hard
 * size caps. Any failure rejects the whole pack.
 */
object RemoteAdhkar {

    /**
     * The built-in category; a remote category may not reuse this id.
     */
    val CATS = setOf("general")
    private const val ID_PREFIX = "r_"

    class Item(
        val id: String, val cat: String, val text: String,
        val ref: String, val count: Int,
        val meaning: String? = null,
        val whenTo: String? = null,
        val virtue: String? = null
    )

    class Cat(val id: String, val title: String, val note: String)

    class Pack(val cats: List<Cat>, val items: List<Item>)

    /**
     * Matches 3 to 30 characters of lowercase letters, digits and underscores. For example,
     * "r_morning" passes, while "R_x" and "ab" fail.
     */
    private val ID_RE = Regex("^[a-z0-9_]{3,30}$")
    /**
     * Matches any character in the Arabic Unicode block; an item's text and a category title must
     * contain at least one.
     */
    private val AR = Regex("[\\u0600-\\u06FF]")

    fun validate(json: String, maxItems: Int = 30, maxCats: Int = 12): Pack? {
        return try {
            val root = JSONObject(json)
            /**
             * This is read before the categories, so a pack with no "items" key throws and is
             * rejected even if its categories are valid.
             */
            val catsA = root.getJSONArray("items")

            // Optional remote-declared categories.
            val cats = mutableListOf<Cat>()
            val catIds = HashSet<String>()
            if (root.has("categories")) {
                val ca = root.getJSONArray("categories")
                if (ca.length() > maxCats) return null
                for (i in 0 until ca.length()) {
                    val o = ca.getJSONObject(i)
                    val cid = o.getString("id")
                    val title = o.getString("title").trim()
                    val note = o.optString("note", "").trim()
                    // catIds.add returns false for a repeated id, so a duplicate category rejects
                    // the pack.
                    if (!ID_RE.matches(cid) || cid == "general" || !catIds.add(cid)) return null
                    if (title.length !in 2..60 || note.length > 200 ||
                        title.contains('<') || note.contains('<') ||
                        !AR.containsMatchIn(title)) return null
                    cats.add(Cat(cid, title, note))
                }
            }

            /**
             * A Pack never holds zero items or more than maxItems.
             */
            if (catsA.length() == 0 || catsA.length() > maxItems) return null
            val out = mutableListOf<Item>()
            val ids = HashSet<String>()
            for (i in 0 until catsA.length()) {
                val o = catsA.getJSONObject(i)
                val id = o.getString("id")
                val cat = o.getString("cat")
                val text = o.getString("text").trim()
                val ref = o.getString("ref").trim()
                // An absent count defaults to 1; any value outside 1..1000 rejects the pack.
                val count = o.optInt("count", 1)
                // The 30-character limit in ID_RE includes the prefix, which leaves 28 characters
                // after "r_".
                if (!id.startsWith(ID_PREFIX) || !ID_RE.matches(id) || !ids.add(id)) return null
                if (cat !in CATS && cat !in catIds) return null     // unknown category → reject
                if (text.length !in 5..1200 || !AR.containsMatchIn(text)) return null
                if (ref.length !in 3..400 || count !in 1..1000) return null
                if (text.contains('<')) return null             // HTML-ish: reject
                // 3 optional explanation fields. Absent/"" → null.
                val meaning = o.optString("meaning", "").trim().ifEmpty { null }
                // The JSON key is "when", but the value is stored as whenTo.
                val whenTo = o.optString("when", "").trim().ifEmpty { null }
                val virtue = o.optString("virtue", "").trim().ifEmpty { null }
                if (ref.contains('<') || listOf(meaning, whenTo, virtue).any { it?.contains('<') == true }) return null
                out.add(Item(id, cat, text, ref, count, meaning, whenTo, virtue))
            }
            Pack(cats, out)
        } catch (e: Throwable) {
            // No partial pack is returned; the caller gets either the full result or nothing.
            null
        }
    }
}
