/*
 * lookFor resolves an id to colours and art, falling back to a hash-picked palette entry. apply
 * builds a four-layer LayerDrawable on the card's inner frame, sets a thin translucent border, and
 * puts either the art resource or a rendered emoji into the cat_art image. emojiDrawable renders a
 * string into a square bitmap. palette is built from looks with !!, so removing any of its eight
 * keys makes the object throw when it is first initialised.
 */
package com.elmetia.app.ui

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.ViewGroup
import android.widget.ImageView

import com.elmetia.app.R
import com.google.android.material.card.MaterialCardView

/**
 * Maps every category id to a gradient + a matching line-art
 * illustration, drawn as the card backdrop.
 */
object CategoryStyle {

    /**
     * start and end are colour ints for the gradient, art is a drawable resource id, and emoji,
     * when set, replaces art in apply.
     */
    data class Look(val start: Int, val end: Int, val art: Int, val emoji: String? = null)

    private fun c(hex: String) = Color.parseColor(hex)

    val looks = mapOf(
        "morning"         to Look(c("#1F5FBF"), c("#0B3A8C"), R.drawable.art_morning),
        "evening"         to Look(c("#6A2FA8"), c("#3D1670"), R.drawable.art_evening),
        "after_prayer"    to Look(c("#1B7A4A"), c("#0B4D2C"), R.drawable.art_after_prayer),
        "sleep"           to Look(c("#2B3A8F"), c("#141E5C"), R.drawable.art_sleep),
        "wake"            to Look(c("#8A5300"), c("#5A3400"), R.drawable.art_morning),
        "in_prayer"       to Look(c("#2A6B3A"), c("#133D20"), R.drawable.art_after_prayer),
        "sick"            to Look(c("#B3265E"), c("#7A1040"), R.drawable.art_sick),
        "deceased"        to Look(c("#4A5560"), c("#262E36"), R.drawable.art_deceased),
        "travel"          to Look(c("#0E7C86"), c("#064A52"), R.drawable.art_travel),
        "distress"        to Look(c("#B4501A"), c("#7A300A"), R.drawable.art_distress),
        "gratitude"       to Look(c("#8A6A00"), c("#5C4600"), R.drawable.art_gratitude),
        "friday"          to Look(c("#4E7A12"), c("#2F4F08"), R.drawable.art_friday),
        "home_out"        to Look(c("#A3226E"), c("#6B1048"), R.drawable.art_home_out),
        "home_in"         to Look(c("#2F6F8F"), c("#15435C"), R.drawable.art_home_in),
        "quran_duas"      to Look(c("#0B6B5C"), c("#053F37"), R.drawable.art_quran_duas),
        "masjid"          to Look(c("#2D5A9E"), c("#152F5C"), R.drawable.art_masjid),
        "daily"           to Look(c("#8A4B14"), c("#582E08"), R.drawable.art_daily),
        "ruqyah"          to Look(c("#0F5B3A"), c("#073322"), R.drawable.art_ruqyah),
        "general"         to Look(c("#7A2E8F"), c("#491A5A"), R.drawable.art_general, "🤲"),
        "jami"            to Look(c("#7A2E8F"), c("#491A5A"), R.drawable.art_jami),
        "wallpapers"      to Look(c("#0E7C86"), c("#14405C"), R.drawable.art_wallpapers),
        "women_pregnancy" to Look(c("#A03060"), c("#6E1C40"), R.drawable.art_general),
        "women_nursing"   to Look(c("#17705E"), c("#0C4A3D"), R.drawable.art_ruqyah),
        "women_dress"     to Look(c("#7A3E8F"), c("#4E2360"), R.drawable.art_home_in),
        "women_marriage"  to Look(c("#8E2F45"), c("#5E1B2C"), R.drawable.art_home_out),
        "women_taharah"   to Look(c("#2A5A9E"), c("#16386B"), R.drawable.art_masjid),
        "women_ghusl"     to Look(c("#3B4E9E"), c("#232F6B"), R.drawable.art_travel),
        "women_hayd"      to Look(c("#8A4B3A"), c("#5A2C22"), R.drawable.art_daily)
    )

    private val fallback = Look(c("#1B7A4A"), c("#0B4D2C"), R.drawable.art_after_prayer)
    private val palette = listOf(
        looks["morning"]!!, looks["evening"]!!, looks["after_prayer"]!!,
        looks["sick"]!!, looks["travel"]!!, looks["distress"]!!,
        looks["gratitude"]!!, looks["friday"]!!
    )

    /**
     * Known ids use their own entry; other ids mask off the sign bit so the hash is non-negative,
     * then take it modulo 8. For example, a hash of -5 becomes 2147483643, which gives index 3,
     * the sick look. The same id always maps to the same look.
     */
    fun lookFor(catId: String): Look =
        looks[catId] ?: palette[(catId.hashCode() and 0x7fffffff) % palette.size]

    /**
     * Paints a MaterialCardView with a calm gradient + illustration. Adds a
     * subtle top-down shadow layer so text always reads above the ink.
     */
    fun apply(card: MaterialCardView, catId: String) {
        val look = lookFor(catId)
        // The card's own fill is cleared so the gradient set on its first child shows through; if
        // that child is not a ViewGroup, no backdrop is drawn.
        card.setCardBackgroundColor(Color.TRANSPARENT)

        val dens = card.resources.displayMetrics.density
        // The corner radius and stroke are given in dp and scaled by density, e.g. at density 2.75
        // the radius is 66 px and the stroke is (1 × 2.75).toInt() = 2 px.
        val radius = 24f * dens

        val base = GradientDrawable(GradientDrawable.Orientation.TL_BR,
            intArrayOf(look.start, look.end)).apply { cornerRadius = radius }

        // Soft white sheen fading out toward the bottom-right.
        val sheen = GradientDrawable(GradientDrawable.Orientation.TL_BR,
            intArrayOf(0x66FFFFFF, 0x1AFFFFFF, 0x00FFFFFF)).apply {
            cornerRadius = radius; gradientType = GradientDrawable.LINEAR_GRADIENT
        }

        // Bottom scrim so title stays legible over the artwork.
        val scrim = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(0x00000000, 0x00000000, 0x40000000)).apply { cornerRadius = radius }

        // Faint white wash over the whole card.
        val flagProtect = GradientDrawable().apply {
            cornerRadius = radius
            setColor(0x0DFFFFFF)
        }

        // LayerDrawable draws in array order, so base sits at the bottom and the white wash on
        // top, with the sheen and scrim between them.
        val layers = arrayOf<Drawable>(base, sheen, scrim, flagProtect)
        val ld = object : LayerDrawable(layers) {
            override fun onBoundsChange(bounds: Rect) {
                // inset the sheen layer (index 1) from the bottom by half the base height
                setLayerInset(1, 0, 0, 0, (bounds.height() / 2).coerceAtLeast(0))
                super.onBoundsChange(bounds)
            }
        }

        // Apply the per-category ground to the card's inner frame.
        (card.getChildAt(0) as? ViewGroup)?.background = ld
        card.strokeWidth = (1f * dens).toInt()
        card.strokeColor = 0x33FFFFFF

        card.findViewById<ImageView>(R.id.cat_art)?.apply {
            // The tint is cleared only for the emoji so its bitmap keeps its own colours; the art
            // resource keeps whatever tint the layout sets. The emoji is rendered at 104 dp.
            if (look.emoji != null) {
                imageTintList = null
                setImageDrawable(emojiDrawable(card.resources, look.emoji, (104 * card.resources.displayMetrics.density).toInt()))
            } else setImageResource(look.art)
        }
        // The two gradient colours are left on the card's tag as an IntArray.
        card.tag = intArrayOf(look.start, look.end)
    }

    /**
     * Draws the text centred in a sizePx square, with the text size set to 72% of the side.
     * Subtracting half of descent plus ascent moves the baseline so the glyph's vertical middle
     * sits at the centre; ascent is negative, so ascent -100 and descent 25 put y at the centre
     * plus 37.5.
     */
    fun emojiDrawable(res: Resources, emoji: String, sizePx: Int): BitmapDrawable {
        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = sizePx * 0.72f; textAlign = Paint.Align.CENTER
        }
        val x = sizePx / 2f
        val y = sizePx / 2f - (p.descent() + p.ascent()) / 2f
        canvas.drawText(emoji, x, y, p)
        return BitmapDrawable(res, bmp)
    }
}
