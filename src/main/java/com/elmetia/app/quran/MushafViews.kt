/*
 * Builds the Quran reader's view trees in code: a top bar with back and text-size controls, a
 * surah index list, and surah pages whose body is one justified TextView. surahView calls
 * surahText to produce the spanned body and the ayah ranges, then hands both to surahViewWith,
 * which wraps the text with the band, meta line and basmala. Callers that already hold a built
 * text can call surahViewWith directly. Every text view comes from label, and colors come from the
 * passed ReadingShades.Shade. Fonts and the marker bitmap are loaded again on each call, and load
 * failures turn into null instead of throwing.
 */
package com.elmetia.app.quran

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.text.LineBreaker
import android.os.Build
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.elmetia.app.R
import java.util.ArrayList

/**
 * Native, Mushaf-style reading views, built entirely in code (no XML).
 *
 *  • every page sits on the theme's `shade.page` color, with the quran font;
 *  • ayah-end markers are the ornamental medallion (drawable/mushaf_marker)
 *    with the verse number inside — drawn by [MedallionReplacementSpan];
 *  • the surah name shows inside a band (drawable/mushaf_band);
 *  • the text is justified to both margins like a printed Mushaf (API 26+).
 *
 * A surah view keeps the character range of every ayah in the body [TextView]
 * so callers can highlight a single ayah.
 */
object MushafViews {

    // Theme-independent UI colors.
    val GOLD = 0xFFD4AF37.toInt()
    val CREAM = 0xFFF3E7C6.toInt()        // light text on the bar
    val DIM = 0xFF9FB6AE.toInt()

    /**
     * A rendered surah: its root, the body [TextView], and the character range
     * of each non-empty ayah within the body, in order.
     */
    class SurahView(val root: LinearLayout, val body: TextView, val ranges: List<IntRange>)

    /**
     * Maps each decimal digit to code point 1632 plus the digit's value, so 12 becomes the code
     * points 1633 and 1634.
     */
    fun arDigits(n: Int): String {
        val sb = StringBuilder()
        for (ch in n.toString()) sb.append((ch - '0' + 1632).toChar())
        return sb.toString()
    }

    /**
     * Uses the plain text of the first ayah of surah 1. Any load failure, or a surah with no
     * ayahs, gives null, and the caller then shows no basmala.
     */
    fun basmala(ctx: Context): String? =
        try { QuranStore.surah(ctx, 1).ayahs.firstOrNull()?.plain } catch (e: Throwable) { null }

    // ---- fonts --------------------------------------------------------------

    fun dp(ctx: Context, v: Float): Int = (v * ctx.resources.displayMetrics.density).toInt()

    /**
     * Returns null when the font cannot be loaded, so the text view keeps its default typeface.
     */
    fun quranTypeface(ctx: Context): Typeface? =
        try { ResourcesCompat.getFont(ctx, R.font.amiri_regular) } catch (e: Throwable) { null }

    fun uiTypeface(ctx: Context): Typeface? =
        try { ResourcesCompat.getFont(ctx, R.font.cairo) } catch (e: Throwable) { null }

    fun label(
        ctx: Context, t: String, size: Float, color: Int,
        bold: Boolean = false, quran: Boolean = false
    ): TextView = TextView(ctx).apply {
        text = t
        textSize = size
        setTextColor(color)
        // Quran text always uses the Quran font at its own weight, so bold is ignored there. UI
        // text applies bold or normal on top of the UI font, or on top of the default family when
        // that font is null.
        typeface = if (quran) quranTypeface(ctx) else Typeface.create(uiTypeface(ctx), if (bold) Typeface.BOLD else Typeface.NORMAL)
        includeFontPadding = false
        // Adds 8dp of extra spacing and multiplies the line height by 1.15. surahViewWith
        // overrides this for the body.
        setLineSpacing(dp(ctx, 8f).toFloat(), 1.15f)
    }

    // ---- chrome -------------------------------------------------------------

    /** Reader bar: ‹ back · title · أ+ · أ- (bordered controls). */
    fun bar(
        ctx: Context, title: String, onBack: () -> Unit,
        onBigger: () -> Unit, onSmaller: () -> Unit
    ): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(0xFF2F6B45.toInt())
        setPadding(dp(ctx, 10f), dp(ctx, 10f), dp(ctx, 10f), dp(ctx, 8f))

        // Children are added in the order back, title, bigger, smaller, so the row's layout
        // direction decides which edge each control ends up on.
        addView(barBtn(ctx, "‹", onBack),
            LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = dp(ctx, 6f) })
        // Zero width with weight 1 lets the title take all the space the three buttons leave.
        addView(label(ctx, title, 19f, CREAM, bold = true).apply { gravity = Gravity.CENTER },
            LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        addView(barBtn(ctx, "أ+", onBigger),
            LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = dp(ctx, 6f) })
        addView(barBtn(ctx, "أ-", onSmaller),
            LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = dp(ctx, 6f) })
    }

    /**
     * Builds a clickable label with a rounded, tinted and outlined background. Every click calls
     * the given callback.
     */
    private fun barBtn(ctx: Context, t: String, onClick: () -> Unit): TextView =
        label(ctx, t, 15f, CREAM, bold = true).apply {
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dp(ctx, 14f).toFloat()
                setColor(0x33FFFFFF)             // soft highlight tint on the bar
                setStroke(dp(ctx, 1f), 0x88F3E7C6.toInt())
            }
            // Keeps single-glyph controls at least 44dp wide.
            minWidth = dp(ctx, 44f)
            setPadding(dp(ctx, 10f), dp(ctx, 7f), dp(ctx, 10f), dp(ctx, 7f))
            setOnClickListener { onClick() }
        }

    /** Vertical container on the theme's page color. */
    fun page(ctx: Context, shade: ReadingShades.Shade): LinearLayout =
        LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(shade.page)
        }

    /** The band image (Mushaf header) with the surah name centered on it. */
    fun surahBand(ctx: Context, name: String, shade: ReadingShades.Shade): View =
        FrameLayout(ctx).apply {
            addView(
                ImageView(ctx).apply {
                    setImageResource(R.drawable.mushaf_band)
                    // FIT_XY stretches the band to the full width. adjustViewBounds lets the
                    // height follow the image's aspect ratio.
                    scaleType = ImageView.ScaleType.FIT_XY
                    adjustViewBounds = true
                },
                FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            )
            // Added after the image, so the FrameLayout draws the name on top of the band,
            // centered.
            addView(
                label(ctx, "سورة $name", 17f, 0xFF243027.toInt(), bold = true)
                    .apply { gravity = Gravity.CENTER },
                FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER)
            )
        }

    // ---- index page (surahs) -----------------------------------------------

    fun indexContent(
        ctx: Context, surahs: List<QuranStore.SurahMeta>, lastSurah: Int,
        shade: ReadingShades.Shade, onOpen: (Int) -> Unit
    ): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(ctx, 14f), dp(ctx, 4f), dp(ctx, 14f), dp(ctx, 18f))

        if (surahs.isEmpty()) {
            addView(
                label(ctx, "تعذّر تحميل فهرس السور.", 14f, shade.soft),
                LinearLayout.LayoutParams(-1, WRAP_CONTENT)
            )
            // Leaves the index holding only the error message and skips the banner and the rows.
            return@apply
        }

        // "Continue where you stopped" hint when there's a saved position.
        if (lastSurah in 1..114) {
            val last = surahs.firstOrNull { it.id == lastSurah }?.name ?: ""
            addView(                // "Continue" banner
                label(ctx, "تابع من حيث توقفت: سورة $last", 14f, shade.ink, bold = true).apply {
                    background = GradientDrawable().apply {
                        cornerRadius = dp(ctx, 14f).toFloat(); setColor(0x22F3E7C6)
                        setStroke(dp(ctx, 1f), 0xFF2F6B45.toInt())
                    }
                    gravity = Gravity.CENTER
                    setPadding(dp(ctx, 12f), dp(ctx, 12f), dp(ctx, 12f), dp(ctx, 12f))
                    setOnClickListener { onOpen(lastSurah) }
                },
                LinearLayout.LayoutParams(-1, WRAP_CONTENT).apply { bottomMargin = dp(ctx, 10f) }
            )
        }

        for (s in surahs) {
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                // RTL order puts the number column first, at the right edge, and the name block to
                // its left.
                layoutDirection = View.LAYOUT_DIRECTION_RTL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(ctx, 10f), dp(ctx, 11f), dp(ctx, 10f), dp(ctx, 11f))
                setOnClickListener { onOpen(s.id) }
            }
            row.addView(                                   // surah number in Arabic digits
                label(ctx, arDigits(s.id), 15f, 0xFF2F6B45.toInt(), bold = false, quran = true),
                LinearLayout.LayoutParams(dp(ctx, 34f), WRAP_CONTENT)
            )
            val txt = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            txt.addView(label(ctx, s.name, 16f, shade.ink, bold = true),
                LinearLayout.LayoutParams(-1, WRAP_CONTENT))
            txt.addView(
                label(ctx, "${s.ayahCount} آية · ${s.typeLabel}", 11.5f, shade.soft),
                LinearLayout.LayoutParams(-1, WRAP_CONTENT).apply { topMargin = dp(ctx, 3f) }
            )
            row.addView(txt, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(row, LinearLayout.LayoutParams(-1, WRAP_CONTENT))
            // thin divider
            addView(View(ctx).apply { setBackgroundColor(0x14000000) },
                LinearLayout.LayoutParams(-1, 1))
        }
    }

    // ---- content pages (surahs) --------------------------------------------

    fun surahContent(ctx: Context, surah: QuranStore.Surah, fontSize: Float, shade: ReadingShades.Shade): LinearLayout =
        surahView(ctx, surah, fontSize, shade).root

    /**
     * Builds the body's spanned text (body + per-ayah medallions) for a surah,
     * together with each non-empty ayah's character range.
     */
    fun surahText(ctx: Context, surah: QuranStore.Surah, fontSize: Float, shade: ReadingShades.Shade):
            Pair<SpannableStringBuilder, ArrayList<IntRange>> {
        // Marker sized for the body's line height.
        val maxH = (fontSize * 1.35f * ctx.resources.displayMetrics.density).toInt()
        // A decode failure passes a null ornament to each MedallionReplacementSpan.
        val ornament = try { BitmapFactory.decodeResource(ctx.resources, R.drawable.mushaf_marker) }
        catch (e: Throwable) { null }
        val font = quranTypeface(ctx)

        // Layout per ayah is the text, then a thin space, then one U+FFFC, then a space. With a
        // first ayah of 5 chars, its range is 0..4, the thin space sits at 5, the marker at 6, the
        // space at 7, and the next ayah starts at 8.
        val sb = SpannableStringBuilder()
        val ranges = ArrayList<IntRange>(surah.ayahs.size)
        for (a in surah.ayahs) {
            val start = sb.length
            sb.append(a.plain)
            // An empty ayah gets no range but still gets its marker. Because of this, a range's
            // index can differ from its ayah's index.
            if (a.plain.isNotEmpty()) ranges.add(start until start + a.plain.length)
            // thin space, then the medallion as one object-replacement char,
            // then a normal space so JUSTIFY has break points.
            sb.append('\u2009')
            // The marker span covers exactly the single object-replacement char.
            // EXCLUSIVE_EXCLUSIVE keeps it from growing when text is inserted at its edges.
            val mk = sb.length
            sb.append('\uFFFC')
            sb.setSpan(MedallionReplacementSpan(arDigits(a.n), maxH, shade.ink, ornament, font),
                mk, mk + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            sb.append(' ')
        }
        return sb to ranges
    }

    /**
     * Builds the body text and the chrome together. The returned ranges index into body's text.
     */
    fun surahView(ctx: Context, surah: QuranStore.Surah, fontSize: Float, shade: ReadingShades.Shade): SurahView {
        val built = surahText(ctx, surah, fontSize, shade)
        return surahViewWith(ctx, surah, fontSize, shade, built.first, built.second)
    }

    /**
     * Assembles the page chrome (band, meta line, basmala) around an already
     * built body text.
     */
    fun surahViewWith(
        ctx: Context, surah: QuranStore.Surah, fontSize: Float, shade: ReadingShades.Shade,
        sb: SpannableStringBuilder, ranges: ArrayList<IntRange>
    ): SurahView {
        // The bottom padding of 24dp leaves space below the last line of the body.
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(ctx, 16f), dp(ctx, 6f), dp(ctx, 16f), dp(ctx, 24f))
        }

        root.addView(surahBand(ctx, surah.name, shade),
            LinearLayout.LayoutParams(-1, WRAP_CONTENT).apply { bottomMargin = dp(ctx, 14f) })

        root.addView(
            label(ctx, "${surah.ayahs.size} آية · ${surah.typeLabel}", 11.5f, shade.soft)
                .apply { gravity = Gravity.CENTER_HORIZONTAL },
            LinearLayout.LayoutParams(-1, WRAP_CONTENT).apply { bottomMargin = dp(ctx, 12f) }
        )

        // basmala (not on the opening surah, which already begins with it as an ayah, nor on surah 9)
        if (surah.id != 1 && surah.id != 9) {
            // The basmala is shown at the body's font size and is left out when it cannot be
            // loaded.
            basmala(ctx)?.let { b ->
                root.addView(
                    label(ctx, b, fontSize, shade.ink, quran = true).apply { gravity = Gravity.CENTER_HORIZONTAL },
                    LinearLayout.LayoutParams(-1, WRAP_CONTENT).apply { bottomMargin = dp(ctx, 16f) }
                )
            }
        }

        // Justified body: thin word gaps → text spreads to both edges like a Mushaf.
        val body = label(ctx, "", fontSize, shade.ink, quran = true).apply {
            // Gravity.RIGHT aligns the start of the RTL paragraph, and the forced text direction
            // keeps the layout right-to-left even when the text is mixed.
            gravity = Gravity.RIGHT               // RTL paragraph start = right
            textDirection = View.TEXT_DIRECTION_RTL
            // Overrides label's spacing with 10dp extra and a 1.25 multiplier, leaving taller
            // lines for the medallions.
            setLineSpacing(dp(ctx, 10f).toFloat(), 1.25f)
            // Justification only exists on API 26 and later. Older devices show ragged,
            // right-aligned lines.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                justificationMode = LineBreaker.JUSTIFICATION_MODE_INTER_WORD
        }
        // BufferType.SPANNABLE keeps the body text spannable, so callers can add or remove
        // highlight spans over the entries in ranges.
        body.setText(sb, TextView.BufferType.SPANNABLE)
        root.addView(body, LinearLayout.LayoutParams(-1, WRAP_CONTENT))

        // ranges is the same list that was passed in, returned without being copied.
        return SurahView(root, body, ranges)
    }
}
