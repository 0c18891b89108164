/*
 * Puts the brand mark on a wallpaper before it is saved or set: the Arabic brand name in white
 * with a soft shadow, as wide as sizePct of the image, at opacityPct, in the corner or edge that
 * the position names (tl, tr, bl, br, bc; bs and be are the bottom's left and right, be being the
 * default that the owner's screen calls bottom right). With the watermark off the source comes
 * back as it is; otherwise the mark is drawn on a new bitmap.
 */
package com.elmetia.app.remote

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import com.elmetia.app.card.CardRenderer

object WallWatermark {

    fun apply(ctx: Context, src: Bitmap, cfg: RemoteValidators.WatermarkCfg): Bitmap {
        val c = cfg.clamped()
        if (!c.on) return src
        val out = src.copy(Bitmap.Config.ARGB_8888, true)
        val w = out.width.toFloat(); val h = out.height.toFloat()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            typeface = runCatching { Typeface.createFromAsset(ctx.assets, "fonts/amiri_bold.ttf") }
                .getOrDefault(Typeface.DEFAULT_BOLD)
            textSize = 100f
        }
        val text = CardRenderer.BRAND_AR
        // The text size is scaled so the mark is sizePct of the width, e.g. 12 % of 1080 = 130 px.
        paint.textSize = 100f * (w * c.sizePct / 100f) / paint.measureText(text).coerceAtLeast(1f)
        paint.alpha = 255 * c.opacityPct / 100
        paint.setShadowLayer(paint.textSize * 0.08f, 0f, paint.textSize * 0.04f, Color.argb(paint.alpha / 2, 0, 0, 0))
        val tw = paint.measureText(text)
        val margin = w * 0.04f
        val x = when (c.position) {
            "tl", "bl", "bs" -> margin
            "bc" -> (w - tw) / 2f
            else -> w - margin - tw
        }
        val y = if (c.position.startsWith("t")) margin - paint.ascent() else h - margin - paint.descent()
        Canvas(out).drawText(text, x, y, paint)
        return out
    }
}
