/*
 * Holds one zikr entry: its text, reference, repeat count and category id, plus optional note,
 * meaning, timing and virtue texts.
 */
package com.elmetia.app.data

data class Dikr(
    val id: String,
    val catId: String,
    val text: String,
    val ref: String,
    val count: Int,
    val note: String?,
    val meaning: String? = null,   // ما معنى الذكر (تفسيره المختصر)
    val whenTo: String? = null,    // متى يُقال
    val virtue: String? = null     // فضل الذكر
)
