/*
 * Stores favourite ids as one string set in private preferences; toggle flips the id's membership,
 * writes the changed copy back and returns whether the id is now a favourite.
 */
package com.elmetia.app.data

import android.content.Context

class FavoritesStore(context: Context) {
    private val prefs = context.getSharedPreferences("favorites", Context.MODE_PRIVATE)

    fun all(): Set<String> = prefs.getStringSet("ids", emptySet()) ?: emptySet()

    fun isFavorite(id: String): Boolean = id in all()

    fun toggle(id: String): Boolean {
        val set = all().toMutableSet()
        val nowFav = if (id in set) { set.remove(id); false } else { set.add(id); true }
        prefs.edit().putStringSet("ids", set).apply()
        return nowFav
    }
}
