/*
 * Stores a list of people, each a name and a phone number, as a JSON array string in private
 * shared preferences, next to a separate on/off flag. Every change reads the whole list through
 * list and rewrites the whole array through save. Every read and write catches all throwables and
 * falls back to an empty list, false, or doing nothing.
 */
package com.elmetia.app.ui

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * A simple list of people (name + phone) plus an on/off toggle, kept in shared preferences.
 * Local only; storage errors are swallowed.
 */
object FajrContacts {
    class Person(val name: String, val phone: String)

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("fajr_list", Context.MODE_PRIVATE)

    /**
     * Entries that are not objects or that have a blank phone are skipped, and a blank name is
     * replaced by the phone, so every Person returned has a phone.
     */
    fun list(ctx: Context): List<Person> = try {
        val raw = prefs(ctx).getString("people", "[]") ?: "[]"
        val arr = JSONArray(raw)
        buildList {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val name = o.optString("name", "")
                val phone = o.optString("phone", "")
                if (phone.isNotBlank()) add(Person(if (name.isBlank()) phone else name, phone))
            }
        }
    } catch (e: Throwable) {
        emptyList()
    }

    fun add(ctx: Context, name: String, phone: String) {
        // Keep only digits and '+'; anything shorter than 5 characters is ignored.
        val clean = phone.filter { it.isDigit() || it == '+' }
        if (clean.length < 5) return
        // Removing the same cleaned phone first keeps phones unique, so adding a number again
        // moves it to the end with the new name.
        val current = list(ctx).filterNot { it.phone == clean }
        save(ctx, current + Person(if (name.isBlank()) clean else name, clean))
    }

    fun remove(ctx: Context, phone: String) {
        // Matches the stored phone exactly, so the caller must pass the cleaned form that add
        // saved.
        save(ctx, list(ctx).filterNot { it.phone == phone })
    }

    private fun save(ctx: Context, people: List<Person>) {
        try {
            val arr = JSONArray()
            people.forEach { arr.put(JSONObject().put("name", it.name).put("phone", it.phone)) }
            prefs(ctx).edit().putString("people", arr.toString()).apply()
        } catch (e: Throwable) {
        }
    }

    fun enabled(ctx: Context): Boolean =
        try {
            prefs(ctx).getBoolean("enabled", false)
        } catch (e: Throwable) {
            false
        }

    fun setEnabled(ctx: Context, on: Boolean) {
        try {
            prefs(ctx).edit().putBoolean("enabled", on).apply()
        } catch (e: Throwable) {
        }
    }
}
