/*
 * Renders a dhikr card onto a caller-supplied canvas, sizing everything from the canvas width so
 * one code path serves any resolution. `render` paints the layers in a fixed order: gradient and
 * optional photo, then the star pattern or an ornament frame, the watermark, the inner frame, the
 * dedication, the body, the count and reference, the footer and the stickers, so later layers sit
 * on top. `footerLayout` fixes the footer first, and its divider caps how low the reference and
 * body may go. The remaining band is split top to bottom, and the text sizes step down until each
 * block fits.
 */
package com.elmetia.app.card

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import com.elmetia.app.data.CardStylePrefs
import com.elmetia.app.data.Dikr
import com.elmetia.app.data.FontChoice

/**
 * Draws a dhikr card onto any canvas of a given size.
 *
 * Everything is computed **proportionally to the canvas width `w`** (never
 * fixed pixels): margins, fonts, pattern cell size, borders, so the same code
 * serves any canvas size, including the 9:16 export ([sizeFor]). Text is drawn
 * with [StaticLayout], which breaks at word boundaries (Arabic included);
 * [tidyWrap] adds Arabic typography polish.
 */
object CardRenderer {

    /** Height ratio of the Arabic brand line to canvas width. */
    const val BRAND_FRAC = 0.088f
    /** Same for the shared-by name at its default size. */
    const val NAME_BASE_FRAC = 0.066f

    /**
     * Positions and sizes of the footer block: the Arabic brand line, the
     * ELMETIA wordmark and the shared-by name, below a divider. Anchored
     * to the bottom limit it is given (the ornament zone's bottom when there
     * is one), so it follows the frame rather than hugging the card bottom.
     */
    class Footer(
        val brandY: Float,     // "تطبيق بنفكّرك"
        val enY: Float,        // ELMETIA
        val nameY: Float,      // shared-by name
        val dividerY: Float,
        val brandSize: Float,
        val enSize: Float,
        val nameSize: Float,
    )

    /**
     * Stacks the footer upward from its bottom line: name, then wordmark, then brand line, then
     * divider. At 1080×1920 with inset 48.6, a name, scale 1, no shift and no limit, the bottom is
     * 1871.4 and nameY is 1800.12. enY is 1725.28, brandY 1656.16 and dividerY 1526.56.
     */
    fun footerLayout(
        width: Int, height: Int, inset: Float, hasName: Boolean,
        nameScale: Float = 1f, blockShift: Float = 0f,
        bottomLimit: Float = Float.MAX_VALUE,
    ): Footer {
        val w = width.toFloat()
        val h = height.toFloat()
        // Cap to the ornament frame's bottom when there is one, so the
        // footer never forces the dhikr text up into the frame.
        val contentBottom = minOf(h - inset, bottomLimit)

        /**
         * The scale is clamped to 0.8..1.6 and then the size to 0.030w..0.095w, so a scale of 1.6
         * gives 114.0 at w=1080, which is capped to 102.6.
         */
        val nameTextSize = (w * NAME_BASE_FRAC * nameScale.coerceIn(0.8f, 1.6f))
            .coerceIn(w * 0.030f, w * 0.095f)
        /**
         * The gap grows with a large name so the wordmark above does not collide with it.
         */
        val nameLineGap = maxOf(w * 0.064f, nameTextSize * 1.05f)

        /**
         * The anchor subtracts the default name size, not nameTextSize, so a larger name does not
         * move the baseline.
         */
        val nameY = contentBottom - w * NAME_BASE_FRAC
        // Limit how far the block may move up, so it stays in the lower
        // part of the card.
        val maxUp = maxOf(
            0f, (nameY - (if (hasName) nameLineGap else 0f)) - w * 0.136f - h * 0.55f,
        )
        /**
         * The shift can never be negative, so the block only moves up, and it never exceeds maxUp,
         * which is 0 on a short canvas.
         */
        val shift = (blockShift * w).coerceIn(0f, w * 0.06f).coerceAtMost(maxUp)
        val nameYs = nameY - shift
        val enY = nameYs - (if (hasName) nameLineGap else 0f)
        /**
         * Without a name, enY equals nameY, so the wordmark and brand line drop into the name's
         * place.
         */
        val brandY = enY - w * 0.064f
        return Footer(
            brandY = brandY,
            enY = enY,
            nameY = nameYs,
            dividerY = brandY - w * 0.120f,
            brandSize = w * BRAND_FRAC,
            enSize = w * 0.048f,
            nameSize = nameTextSize,
        )
    }

    /** Largest upward shift of the footer block, as a ratio of canvas width. */
    const val MAX_SHIFT_FRAC = 0.06f

    /** Allowed range of the shared-by name scale. */
    const val MIN_SCALE = 0.80f
    /**
     * This bound matches the one footerLayout applies to nameScale, as MIN_SCALE matches the lower
     * bound. MAX_SHIFT_FRAC and MAX_NAME_FRAC equal the 0.06 and 0.095 values used there.
     */
    const val MAX_SCALE = 1.60f
    /** Largest shared-by name size, as a ratio of canvas width. */
    const val MAX_NAME_FRAC = 0.095f

    const val BRAND_AR = "بنفكّرك"
    const val BRAND_EN = "ELMETIA"
    const val BRAND_LINE_AR = "تطبيق بنفكّرك"

    /**
     * Output size for a size key: "square" 1080×1080, "post" 1080×1350 (4:5), and "story" or any
     * other key 1080×1920 (9:16).
     */
    fun sizeFor(key: String): Pair<Int, Int> = when (key) {
        "square" -> 1080 to 1080
        "post" -> 1080 to 1350
        else -> 1080 to 1920
    }

    /**
     * Render [d] onto [canvas] at `width`×`height` using [prefs] (theme,
     * optional image background, ornament, font, colors, dedication, name).
     */
    fun render(
        context: Context,
        canvas: Canvas,
        width: Int,
        height: Int,
        d: Dikr,
        prefs: CardStylePrefs,
    ) {
        // A chosen image replaces the theme, so every color below comes from the overlay theme
        // derived from that image.
        val image = Backgrounds.byKey(prefs.bgKey)
        val theme = if (image != null) Backgrounds.overlayTheme(image)
        else CardThemes.byKey(prefs.themeKey)
        val w = width.toFloat()
        val h = height.toFloat()
        val paint = Paint()

        // --- Background: gradient, then the image if one is chosen ---
        paint.shader = LinearGradient(
            0f, 0f, w, h, theme.bgStart, theme.bgEnd, Shader.TileMode.CLAMP,
        )
        canvas.drawRect(0f, 0f, w, h, paint)
        if (image != null) Backgrounds.draw(canvas, width, height, image.key)

        // --- Ornamental border (replaces the plain khatam pattern) ---
        val ornament = Ornaments.byKey(context, prefs.ornamentKey)
        // The khatam tiling is drawn only when no ornament is chosen. The ornament's frame takes
        // its place.
        if (ornament == null) drawPattern(canvas, width, height, theme)

        val hasImage = image != null
        val paper = theme.key == "paper"

        // --- Watermark: large faint brand name in the theme accent ---
        if (!prefs.hideWatermark) {
            val wmPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = theme.accent; alpha = 12; textAlign = Paint.Align.CENTER
                typeface = loadFont(context, "fonts/amiri_bold.ttf"); textSize = w * 0.24f
            }
            // The save/restore pair limits the −18° rotation around the centre to the watermark,
            // so later drawing is not rotated.
            canvas.save()
            canvas.rotate(-18f, w / 2f, h / 2f)
            canvas.drawText(BRAND_AR, w / 2f, h / 2f + w * 0.08f, wmPaint)
            canvas.restore()
        }

        // --- Inner frame (drawn first so the ornament sits on top of it) ---
        val accentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = theme.accent; style = Paint.Style.STROKE
            strokeWidth = maxOf(2f, w * 0.004f)
        }
        // With w=1080 the inner frame sits 48.6 px in from every edge, and the same inset feeds
        // footerLayout and the dedication spacing.
        val inset = w * 0.045f
        canvas.drawRoundRect(RectF(inset, inset, w - inset, h - inset), 18f, 18f, accentPaint)

        // --- Ornament draw (outer frame), which also reports the band it
        // leaves clean inside.
        val zone = if (ornament != null) {
            Ornaments.draw(context, canvas, width, height, ornament, theme.accent, theme.bgStart)
        } else null

        val bodyFont = loadFont(context, prefs.font.asset)
        val dhikrFont = loadFont(context, "fonts/amiri_bold.ttf")
        // Without an ornament the margin is 0.11w, so at w=1080 the text is 842 px wide. An
        // ornament supplies its own factor.
        val sideMargin = w * (zone?.marginFactor ?: 0.11f)
        val textWidth = (w - 2 * sideMargin).toInt()

        // --- Reserve a bottom slot for the shared-by name when set, so long
        // dhikrs shrink instead of running into the name. ---
        val name = NameColors.clean(prefs.shareName)
        // hasName reserves the footer's name slot before the body is sized, so a long dhikr
        // shrinks rather than overlapping the name.
        val hasName = name.isNotEmpty()
        // Bottom of the usable band: the ornament's innermost point when
        // there is an ornament, else the frame margin.
        val wallBottom = if (zone != null) minOf(zone.bottom, h - inset) else h - inset
        // footerLayout must run before the vertical planning, because fp.dividerY bounds the
        // reference and body blocks.
        val fp = footerLayout(
            width, height, inset, hasName, prefs.nameScale, prefs.nameShift,
            bottomLimit = wallBottom,
        )

        // --- Proportional vertical planning so everything sits inside the
        // (possibly irregular) band with breathing room, without overlap ---
        // Source reference: up to 2 lines, shrinking until it fits without
        // an ellipsis or reaches the minimum size.
        val refPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (paper) theme.text else theme.accent
            alpha = 220; textAlign = Paint.Align.LEFT; typeface = bodyFont
        }
        val refText = tidyWrap(d.ref)
        // The reference starts at 0.042w and shrinks by 8% per pass. At w=1080 that runs 45.36,
        // 41.73, 38.39 and so on, down to a floor of 25.92.
        var refSize = w * 0.042f
        var refLayout: StaticLayout
        while (true) {
            refPaint.textSize = refSize
            refLayout = StaticLayout.Builder
                .obtain(refText, 0, refText.length, refPaint, textWidth)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .setLineSpacing(0f, 1.15f).setIncludePad(true)
                .setMaxLines(2).setEllipsize(TextUtils.TruncateAt.END)
                .build()
            // The loop stops when the second line is no longer ellipsized or the floor is reached.
            // At the floor the ellipsis may remain.
            if (refLayout.getEllipsisCount(refLayout.lineCount - 1) <= 0 || refSize <= w * 0.024f) break
            refSize *= 0.92f
        }
        // "Recited N times" in words - omitted for a single recitation.
        val countLabel = if (d.count > 1) "تُقال ${countAr(d.count)}" else null
        val refGap = w * 0.030f
        // This is the height kept for the reference: the layout, a gap, and 0.056w more when a
        // count line will be drawn.
        val refBlock = refLayout.height + refGap + if (countLabel != null) w * 0.056f else 0f
        val gap = w * 0.02f
        // The body ends above the reference block (at least 14% of the width
        // above the divider) and never below the ornament zone.
        val bodyLimit = fp.dividerY - maxOf(refBlock + gap, w * 0.14f)
        // The body bottom is the higher of the ornament zone's bottom (or 0.86h) and bodyLimit.
        // For example, with divider 1526.56, a 60 px reference and a count, bodyLimit is 1352.08,
        // which beats 1651.2.
        val bottomReserve = h - minOf(zone?.bottom ?: h * 0.86f, bodyLimit)
        // Top handling: dedication block, if any (Amiri, accent color).
        val top = if (zone != null) zone.top else h * 0.10f
        var dedLayout: StaticLayout? = null
        val dedBottom: Float
        // The dedication uses the same shrink-to-fit loop as the reference, scaled by textScale,
        // with its floor at 0.036w.
        if (prefs.dedication.isNotEmpty()) {
            val dedPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = theme.accent; textAlign = Paint.Align.LEFT
                typeface = dhikrFont
            }
            val dedText = tidyWrap(prefs.dedication)
            var dSize = w * 0.062f * prefs.textScale
            while (true) {
                dedPaint.textSize = dSize
                dedLayout = StaticLayout.Builder
                    .obtain(dedText, 0, dedText.length, dedPaint, textWidth)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER)
                    .setLineSpacing(0f, 1.10f).setIncludePad(true)
                    .setMaxLines(2)
                    .setEllipsize(TextUtils.TruncateAt.END)
                    .build()
                if (dedLayout.getEllipsisCount(dedLayout.lineCount - 1) <= 0
                    || dSize <= w * 0.036f) break
                dSize *= 0.92f
            }
            // The body band starts a full inset below the dedication, leaving space between the
            // two blocks.
            dedBottom = top + dedLayout.height + inset
        } else dedBottom = top
        // This equals the chosen bottom line minus dedBottom. With no dedication, top 192 and
        // bottom 1352.08, that gives 1160.08 px.
        val bodyHeight = h - bottomReserve - dedBottom
        if (dedLayout != null) {
            canvas.save()
            // The dedication is drawn at top + gap, a little below the band top. The textWidth
            // wrap keeps it between the side margins.
            canvas.translate(sideMargin, top + gap)
            dedLayout.draw(canvas)
            canvas.restore()
        }

        // --- Body text: size steps down until it fits the band ---
        var textSize = w * 0.078f * prefs.textScale
        val dhikrText = tidyWrap(d.text)
        var layout: StaticLayout
        val bodyPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            // Over a photo a tight dark shadow lifts the glyphs off the
            // busy image.
            if (hasImage) {
                setShadowLayer(w * 0.012f, 0f, w * 0.004f, 0xDD000000.toInt())
            }
            color = theme.text
            typeface = if (prefs.font == FontChoice.AMIRI) dhikrFont else bodyFont
            textAlign = Paint.Align.LEFT
        }
        while (true) {
            bodyPaint.textSize = textSize
            layout = StaticLayout.Builder
                .obtain(dhikrText, 0, dhikrText.length, bodyPaint, textWidth)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .setLineSpacing(0f, 1.25f)
                .setIncludePad(true)
                .build()
            // The body has no line limit, so the whole text always appears. The size drops by 6%
            // per pass until the body fills at most 92% of the band, or reaches 0.028w, where it
            // may overflow.
            if (layout.height <= bodyHeight * 0.92f || textSize <= w * 0.028f) break
            textSize *= 0.94f
        }

        // --- The ornate-bracketed "ذِكْرٌ" title above the body when there
        // is neither an ornament nor a photo.
        val footerPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = theme.accent; textAlign = Paint.Align.CENTER
            typeface = dhikrFont; textSize = w * 0.05f
        }
        val cx = w / 2f
        // This centres the body vertically within the band from dedBottom to the bottom line.
        val bodyStart = dedBottom + (bodyHeight - layout.height) / 2f
        // With an ornament, its filigree stands in for any marks / separation.
        val markY = bodyStart - gap
        if (ornament == null && !hasImage) {
            canvas.drawText("\uFD3E \u0630\u0650\u0643\u0652\u0631\u064C \uFD3F", cx, markY, footerPaint)
        }

        // --- Text box behind the dhikr text on busy photos: a soft dark
        // panel keeps the Arabic letters readable at any photo brightness.
        if (hasImage) {
            val box = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.BLACK; alpha = 140
            }
            val boxTop = bodyStart - w * 0.035f
            val boxBottom = bodyStart + layout.height + w * 0.12f
            canvas.drawRoundRect(
                RectF(w * 0.09f, boxTop, w * 0.91f, boxBottom),
                refGap, refGap, box,
            )
            // Second soft panel behind the footer block so the brand lines
            // and the name read over the photo.
            val markTop = fp.dividerY - footerPaint.textSize
            val markBottom = (h - inset) - gap
            val markBox = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = LinearGradient(
                    0f, markTop, 0f, markBottom,
                    Color.argb(70, 0, 0, 0), Color.argb(170, 0, 0, 0),
                    Shader.TileMode.CLAMP,
                )
            }
            canvas.drawRoundRect(
                RectF(w * 0.06f, markTop, w * 0.94f, markBottom),
                refGap, refGap, markBox,
            )
        }
        // The body is drawn after the photo panels so it sits on top of them.
        canvas.save()
        canvas.translate(sideMargin, bodyStart)
        layout.draw(canvas)
        canvas.restore()

        // --- Optional count line below the body, then the source reference.
        // Both are kept above the footer divider.
        val countPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (paper) theme.text else theme.accent
            alpha = 220; textAlign = Paint.Align.CENTER; typeface = bodyFont
            textSize = w * 0.042f
        }
        val bodyEnd = bodyStart + layout.height
        val belowBody = bodyEnd + h * 0.03f
        // This is the highest top the reference may take while keeping its bottom refGap above the
        // footer divider.
        val maxRefY = fp.dividerY - refGap - refLayout.height
        val refY: Float
        if (countLabel != null) {
            // drawText takes a baseline, so the count sits just below the body unless that would
            // push the reference under maxRefY.
            val countY = minOf(belowBody, maxRefY - w * 0.008f)
            canvas.drawText(countLabel, cx, countY, countPaint)
            refY = countY + w * 0.014f
        } else {
            // Without a count the reference starts one text size above belowBody.
            refY = belowBody - refPaint.textSize
        }
        canvas.save()
        canvas.translate(sideMargin, minOf(refY, maxRefY))
        refLayout.draw(canvas)
        canvas.restore()

        // --- Footer: Arabic brand line, ELMETIA wordmark and the shared-by
        // name (if any), at the positions computed by footerLayout ---
        val name2 = NameColors.clean(prefs.shareName)
        // Brand lines use the theme accent; the name has its own color.
        val markColor = theme.accent
        val markPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = markColor; textAlign = Paint.Align.CENTER
            typeface = dhikrFont; textSize = fp.brandSize
        }
        val enPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = markColor; alpha = 200; textAlign = Paint.Align.CENTER
            textSize = fp.enSize; letterSpacing = 0.35f
        }
        canvas.drawText(BRAND_LINE_AR, cx, fp.brandY, markPaint)
        canvas.drawText(BRAND_EN, cx, fp.enY, enPaint)
        // An empty cleaned name draws nothing, and the slot reserved earlier stays empty.
        if (name2.isNotEmpty()) {
            val namePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = NameColors.resolve(prefs.nameColorKey, theme)
                textAlign = Paint.Align.CENTER; typeface = bodyFont
                textSize = fp.nameSize
            }
            // Keep the whole attribution on one centred line, shrinking a
            // little if a long name would otherwise run past the margins.
            val nameLine = "مشاركة: $name2"
            // The name shrinks by 6% per pass until the line is at most 80% of the width, or the
            // size reaches 0.03w.
            while (namePaint.measureText(nameLine) > w * 0.80f && namePaint.textSize > w * 0.03f) {
                namePaint.textSize = namePaint.textSize * 0.94f
            }
            canvas.drawText(nameLine, cx, fp.nameY, namePaint)
        }
        // Short centred divider line above the footer block.
        val linePaint = Paint().apply { color = theme.accent; alpha = 160; strokeWidth = 2f }
        canvas.drawLine(cx - w * 0.10f, fp.dividerY, cx + w * 0.10f, fp.dividerY, linePaint)

        // --- Decorative stickers (top of the z-order, decoration only) ---
        Stickers.draw(canvas, width, height, prefs.stickers, theme.accent, theme.text)
    }

    /**
     * Polish a line of Arabic so it wraps the way booklets set a bracketed
     * source ("(رواه البخاري ومسلم)") or a lone last word, without ever
     * shrinking the font:
     *  - spaces inside parentheses become no-break, so a citation breaks
     *    before the opening bracket instead of mid-"(رواه /البخاري...";
     *  - the last two words are joined by a no-break space, so a final line
     *    never holds a single orphaned word.
     */
    fun tidyWrap(s: String): String {
        var t = s.replace(Regex("[(]([^)]*)[)]")) { m ->
            "(" + m.groupValues[1].replace(' ', '\u00A0') + ")"
        }
        val trimmed = t.trimEnd()
        val i = trimmed.lastIndexOf(' ')
        // i > 0 leaves single words unchanged. Since the tail is taken from t rather than trimmed,
        // trailing whitespace is kept.
        if (i > 0) t = trimmed.substring(0, i) + '\u00A0' + t.substring(i + 1)
        return t
    }

    /**
     * Any failure to load the asset falls back to Typeface.DEFAULT, so rendering continues with
     * the system font.
     */
    private fun loadFont(context: Context, asset: String): Typeface =
        try { Typeface.createFromAsset(context.assets, asset) } catch (e: Exception) { Typeface.DEFAULT }

    /** تُقال 5 مرات — the number followed by the right word. */
    private fun countAr(n: Int): String =
        if (n in 3..10) "$n مرات" else "$n مرة"

    // --- Islamic geometric pattern: a subtle tiling of 8-point stars ---
    // Drawn in the theme's text color on light backgrounds and in white on
    // dark ones, at the theme's low pattern alpha so it never competes with
    // the Arabic text.
    private fun drawPattern(canvas: Canvas, width: Int, height: Int, theme: CardTheme) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (isLight(theme.bgStart)) theme.text else Color.WHITE
            alpha = theme.patternAlpha; style = Paint.Style.STROKE; strokeWidth = 1.5f
        }
        // The cell is a fifth of the shorter side. At 1080×1920 it is 216 px, giving 9 rows and
        // stars of radius 90.72.
        val cell = minOf(width, height) / 5f
        val half = cell / 2
        var row = 0
        var y = half.toFloat()
        while (y < height) {
            // Even rows start at half a cell and odd rows at a full cell, so alternate rows are
            // offset by half a cell.
            val staggered = row % 2 == 0
            var x = if (staggered) half.toFloat() else cell.toFloat()
            while (x < width) {
                drawKhatam(canvas, x, y, cell * 0.42f, p)
                x += cell
            }
            y += cell; row++
        }
    }

    /**
     * This is a weighted luma of the RGB channels, with green weighted most. Above 150, the
     * pattern uses the theme text color instead of white.
     */
    private fun isLight(c: Int): Boolean {
        val lum = 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)
        return lum > 150
    }

    /** Stroke an 8-point "khatam" star centered at (cx, cy), radius r. */
    private fun drawKhatam(canvas: Canvas, cx: Float, cy: Float, r: Float, p: Paint) {
        canvas.save()
        canvas.translate(cx, cy)
        // The square and its copy rotated 45° overlap to form the eight points. save/restore
        // undoes the translate and rotate for the next star.
        canvas.drawRect(-r, -r, r, r, p)             // square
        canvas.rotate(45f)
        canvas.drawRect(-r, -r, r, r, p)             // square rotated 45° → 8 points
        canvas.restore()
    }
}
