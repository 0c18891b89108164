/*
 * Shows a scaled live preview of a card by running CardRenderer at full output size on a
 * scaled-down canvas. onMeasure keeps the view at the output's aspect ratio, and onDraw scales the
 * canvas from that output size down to the view. It then renders dikr with style and falls back to
 * a solid fill if rendering throws.
 */
package com.elmetia.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import com.elmetia.app.card.CardRenderer
import com.elmetia.app.data.CardStylePrefs
import com.elmetia.app.data.Dikr
import com.elmetia.app.util.CrashGuard

/**
 * معاينة حيّة للبطاقة عبر محرّك الإخراج (CardRenderer):
 * ترسم بالضبط ما سيُصدَّر، في الأبعاد الحقيقية، لكنها مصغّرة
 * بتحويل مقياس اللوحة.
 *
 * الأبعاد تُقرأ من CardRenderer مباشرةً (sizeFor/render) بدل حسابها هنا.
 * عند أي عطب في الرسم تُسجَّل المشكلة وتُرسم خلفية بلون ثابت.
 */
class CardPreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    var dikr: Dikr? = null
    var style: CardStylePrefs = CardStylePrefs()
    /**
     * The preview size comes from this field, not from style.sizeKey, which CardExport uses, so
     * the two must match for the preview to mirror the export.
     */
    var sizeKey: String = "square"

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // تُبنى المساحة من نسبة ارتفاع/عرض الإخراج لا من ثابتٍ منسوخ
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val (aw, ah) = CardRenderer.sizeFor(sizeKey)
        val ratio = ah.toFloat() / aw.toFloat()
        var h = (w * ratio).toInt()
        val hMode = MeasureSpec.getMode(heightMeasureSpec)
        val hMax = MeasureSpec.getSize(heightMeasureSpec)
        var wf = w
        // Example: if sizeFor gives 1000×1500 and w = 400, then h = 600. Under a height limit of
        // 450, h becomes 450 and the width becomes 300, which keeps the ratio.
        if (hMode != MeasureSpec.UNSPECIFIED && hMax > 0 && h > hMax) {
            h = hMax
            wf = (h / ratio).toInt()
        }
        setMeasuredDimension(wf, h)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val d = dikr ?: return
        // نتذكّر إن حُفظت حالة اللوحة حتى نستعيدها عند الفشل
        var saved = false
        try {
            canvas.save()
            saved = true
            val (cw, ch) = CardRenderer.sizeFor(sizeKey)
            // The x and y factors are separate and agree only while the view keeps the ratio set
            // in onMeasure.
            canvas.scale(width.toFloat() / cw, height.toFloat() / ch)
            CardRenderer.render(context, canvas, cw, ch, d, style)  // نفسُ محرّك الإخراج تماماً
            canvas.restore()
        } catch (t: Throwable) {
            // نسجّل الخطأ ونستعيد اللوحة إن كانت محفوظة
            try { CrashGuard.recordCaught(context, "card_preview", t) } catch (_: Throwable) {}
            // Restores only if save ran, keeping save and restore balanced.
            if (saved) try { canvas.restore() } catch (_: Throwable) {}
            // خلفية بلون ثابت بدل معاينة فارغة
            try {
                val f = Paint().apply { color = 0xFF0F7A5F.toInt() }
                canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), f)
            } catch (_: Throwable) {}
        }
    }
}
