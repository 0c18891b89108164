/*
 * Renders a card into a new ARGB_8888 bitmap sized by CardRenderer for the style's sizeKey. It
 * uses the same render call as the on-screen preview and returns the bitmap to the caller.
 */
package com.elmetia.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas

import com.elmetia.app.card.CardRenderer
import com.elmetia.app.data.CardStylePrefs
import com.elmetia.app.data.Dikr

/** بناء صورة البطاقة بنفس التصميم والأبعاد عبر CardRenderer. */
object CardExport {
    fun renderBitmap(context: Context, d: Dikr, style: CardStylePrefs): Bitmap {
        val (cw, ch) = CardRenderer.sizeFor(style.sizeKey)
        val bmp = Bitmap.createBitmap(cw, ch, Bitmap.Config.ARGB_8888)
        CardRenderer.render(context, Canvas(bmp), cw, ch, d, style)
        return bmp
    }
}
