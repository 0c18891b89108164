/*
 * Holds one dhikr category's id, display title and description text.
 */
package com.elmetia.app.data

data class Category(val id: String, val title: String, val desc: String)
