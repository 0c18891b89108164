/*
 * Lists the selectable fonts, each pairing a stored key and a shown label with the asset path of
 * its font file.
 */
package com.elmetia.app.data

enum class FontChoice(val key: String, val label: String, val asset: String) {
    AMIRI("amiri", "أميري (نسخ كلاسيكي)", "fonts/amiri_regular.ttf"),
    CAIRO("cairo", "القاهرة (حديث)", "fonts/cairo.ttf"),
    NASKH("naskh", "نوتو نسخ", "fonts/noto_naskh.ttf"),
    KUFI("kufi", "ريم كوفي", "fonts/reem_kufi.ttf"),
    RUQAA("ruqaa", "عريف رقعة", "fonts/aref_ruqaa.ttf"),
    LATEEF("lateef", "لطيف", "fonts/lateef.ttf");
}
