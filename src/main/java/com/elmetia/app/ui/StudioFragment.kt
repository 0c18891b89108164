/*
 * Builds the card studio screen by inflating a view binding and wiring every control to one
 * mutable style value held inside buildStudio. Each pick copies that style and pushes it to the
 * preview through applyStyle; picks from option lists also call rebuild, which redraws the
 * swatches and chips with fresh selection and padlock marks. Lock state comes from Unlocks, and a
 * locked option shows a toast instead of changing the style. Saving the style persists it through
 * SettingsStore, while gallery save and share render the card into a bitmap with forExport set.
 * Any throwable during inflation or building is recorded through CrashGuard and replaced by a
 * plain message view.
 */
package com.elmetia.app.ui

import android.Manifest
import android.app.Dialog
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.elmetia.app.R
import com.elmetia.app.card.Backgrounds
import com.elmetia.app.card.CardRenderer
import com.elmetia.app.card.CardTheme
import com.elmetia.app.card.CardThemes
import com.elmetia.app.card.Ornaments
import com.elmetia.app.card.Stickers
import com.elmetia.app.data.CardStylePrefs
import com.elmetia.app.data.ContentRepository
import com.elmetia.app.data.DailyStats
import com.elmetia.app.data.Dikr
import com.elmetia.app.data.FontChoice
import com.elmetia.app.data.SettingsStore
import com.elmetia.app.data.Unlocks
import com.elmetia.app.databinding.FragmentStudioBinding
import com.elmetia.app.share.GallerySaver
import com.elmetia.app.share.ShareHelper
import com.elmetia.app.util.CrashGuard

/**
 * Studio — customize, save and share reminder cards.
 */
class StudioFragment : Fragment() {

    /**
     * Non-null only between a successful inflate and onDestroyView; the b accessor throws when
     * read outside that window or after inflation failed.
     */
    private var _b: FragmentStudioBinding? = null
    private lateinit var settings: SettingsStore
    private val b get() = _b!!

    // Storage permission for saving to the Gallery on older Android versions.
    private val storagePerm = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) pendingSave?.invoke() else Toast.makeText(
            requireContext(), "لم تُحفظ الصورة، فإذن التخزين مطلوب لحفظها في المعرض",
            Toast.LENGTH_LONG).show()
    }
    /**
     * Holds a gallery save deferred while the permission dialog is open, and the permission
     * callback runs it only on grant. It is overwritten on each request, so it always carries the
     * dikr and style captured at the latest tap.
     */
    private var pendingSave: (() -> Unit)? = null

    /**
     * If inflation fails, the fallback LinearLayout is returned and onViewCreated still runs.
     * buildStudio then throws on the null binding, and its catch swaps the fallback's children for
     * a fresh fallback.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return try {
            _b = FragmentStudioBinding.inflate(inflater, container, false)
            // settings is lateinit and assigned only here, after inflation succeeds; the
            // save-style button reads it.
            settings = SettingsStore(requireContext())
            b.root
        } catch (t: Throwable) {
            try {
                // Recording is itself guarded, because requireContext or the recorder could throw
                // inside this catch and escape onCreateView.
                CrashGuard.recordCaught(requireContext(), "studio_inflate", t)
            } catch (_: Throwable) {}
            fallbackView("studio_inflate")
        }
    }

    /**
     * Simple fallback shown when the studio can't be inflated or built.
     * The app stays alive and the user sees a clear message instead of crashing.
     */
    private fun fallbackView(tag: String): View {
        // Padding is given in raw pixels, not dp.
        val v = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER
            setPadding(32, 48, 32, 32)
            addView(TextView(requireContext()).apply {
                text = "استوديو البطاقات غير جاهز في هذه النسخة. حدّث التطبيق."
                textSize = 16f
                gravity = android.view.Gravity.CENTER
                // Text colour comes from the theme's colorOnBackground attribute, falling back to
                // a dark grey when the attribute can't be resolved.
                setTextColor(com.google.android.material.color.MaterialColors.getColor(
                    requireContext(), com.google.android.material.R.attr.colorOnBackground, 0xFF1B1B1B.toInt()))
            })
        }
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Hint that the theme row scrolls horizontally.
        try {
            // A failure here is swallowed, so the missing scroll hint never blocks the studio
            // build below.
            ScrollHint.attach(view.findViewById<android.widget.HorizontalScrollView>(R.id.theme_scroll)!!)
        } catch (_: Throwable) {}
        try {
            buildStudio(view)
        } catch (t: Throwable) {
            Log.e("Studio", "studio screen failed: ${t.javaClass.simpleName}: ${t.message}", t)
            try {
                CrashGuard.recordCaught(requireContext(), "studio_build", t)
            } catch (_: Throwable) {}
            try {
                val fb = fallbackView("studio_build")
                // The broken screen is replaced only when the root is a ViewGroup; otherwise the
                // partly built view stays as it is.
                if (view is ViewGroup) {
                    view.removeAllViews()
                    view.addView(fb)
                }
            } catch (_: Throwable) {}
        }
    }

    /** The real studio wiring — wrapped by [onViewCreated] so a bad field can't take down the app. */
    private fun buildStudio(view: View) {
        // Apply the user's chosen font to the studio views.
        applyChosenFont(view)
        val ctx = requireContext()
        val repo = ContentRepository(ctx)
        // The card always shows the first gratitude item, or the first item overall when that
        // category is empty. first() throws on an empty repository, which onViewCreated's catch
        // turns into the fallback.
        val dikrE = repo.itemsIn("gratitude").firstOrNull() ?: repo.items.first()
        val lockedMsg = "🔒 مغلق"

        // Local var captured by every closure below, making it the single source for preview, save
        // and share. It reaches storage only when the save-style button is tapped.
        var style = settings.cardStyle()
        val unlocks = Unlocks(ctx)
        val dp = resources.displayMetrics.density
        // Declared lateinit because swatch and chips handlers reference it before it is assigned;
        // the assignment happens before any of those views exist.
        lateinit var rebuild: () -> Unit
        val rels =
            listOf("بلا صفة", "زوجتي", "زوجي", "أخي", "أختي", "والديّ", "والدي", "والدتي", "جدي", "جدتي", "صديقي", "صديقتي", "ابني", "ابنتي")
        // Index into rels, where 0 means no relation. Only the dedication chips change it.
        var relIdx = 0

        // Pushes the style to the preview and refreshes the size buttons and the scale label, for
        // example textScale 1.25 shows 125%. It leaves option lists alone, so handlers that change
        // only sticker positions, size, scale or watermark call it without rebuild.
        fun applyStyle() {
            b.studioPreview.style = style
            b.studioPreview.sizeKey = style.sizeKey
            b.studioPreview.dikr = dikrE
            b.studioPreview.requestLayout()
            b.studioPreview.invalidate()
            // Size buttons selection
            b.btnSizeSquare.setChecked(style.sizeKey == "square")
            b.btnSizePost.setChecked(style.sizeKey == "post")
            b.btnSizeStory.setChecked(style.sizeKey == "story")
            b.textSizeLabel.text = "حجم الخط: ${(style.textScale * 100).toInt()}%"
        }

        // Draws a 54dp circle filled with the theme's bgStart-to-bgEnd gradient. The gold 3dp ring
        // marks the current theme only while no background image is chosen, since picking a theme
        // clears bgKey.
        fun swatch(row: LinearLayout, th: CardTheme, locked: Boolean) {
            val sz = (54 * dp).toInt(); val m = (6 * dp).toInt()
            val v = TextView(ctx).apply {
                gravity = android.view.Gravity.CENTER
                textSize = 22f
                text = if (locked) "🔒" else ""
                // Opt out of the global font sweep.
                tag = "keep_font"
                val g = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(th.bgStart, th.bgEnd)).apply {
                    shape = GradientDrawable.OVAL
                    if (th.key == style.themeKey && style.bgKey.isEmpty()) {
                        setStroke((3 * dp).toInt(), 0xFFd4af37.toInt())
                    } else {
                        setStroke((2 * dp).toInt(), 0xCCAAAAAA.toInt())
                    }
                }
                background = g
                alpha = if (locked) 0.9f else 1f
                contentDescription = (if (locked) "مغلق: " else "") + th.label
            }
            row.addView(v, LinearLayout.LayoutParams(sz, sz).apply { setMargins(m, m, m, m) })
            v.setOnClickListener {
                if (locked) {
                    Toast.makeText(ctx, lockedMsg, Toast.LENGTH_SHORT).show()
                } else {
                    // Clearing bgKey lets the theme colours show. rebuild then redraws every
                    // swatch so the ring moves to this one.
                    style = style.copy(themeKey = th.key, bgKey = "")
                    applyStyle()
                    rebuild()
                }
            }
        }

        // Single-select choice chips inside a wrapping radio group.
        fun chips(group: FlowRadioGroup, opts: List<Triple<String, Boolean, Boolean>>, onPick: (Int) -> Unit) {
            // Clear listener so a stray onCheckedChanged from removeAllViews can't fire.
            group.setOnCheckedChangeListener(null)
            group.removeAllViews()
            opts.forEachIndexed { i, (label, locked, selected) ->
                val lbl = if (locked) "🔒 $label" else label
                val c = RadioButton(ctx, null, 0, R.style.App_ChoiceChip).apply {
                    // Each chip needs its own id for the radio group.
                    id = View.generateViewId(); text = lbl; tag = "keep_font"
                    alpha = if (locked) 0.68f else 1f
                    isChecked = selected && !locked
                    setOnClickListener {
                        if (locked) { Toast.makeText(ctx, lockedMsg, Toast.LENGTH_SHORT).show(); rebuild() }
                        else onPick(i)
                    }
                }
                group.addView(c)
            }
        }

        // The name is trimmed and capped at 30 characters. A dedication is produced only when the
        // switch is on and the name is non-empty, otherwise it is empty. For example, relIdx 0 and
        // name N give "دعاء لـN", and "أختي" gives "دعاء لأختي N".
        fun syncDedication() {
            val name = b.dedicationName.text?.toString()?.trim().orEmpty().take(30)
            val rel = rels[relIdx]
            val txt =
                if (b.switchDedication.isChecked && name.isNotEmpty())
                    if (relIdx == 0) "دعاء لـ$name"
                    else if (rel == "والديّ") "دعاء لوالديّ $name"
                    else "دعاء ل$rel $name"
                else ""
            // Style is replaced only when the text actually changes, so keystrokes that leave the
            // result unchanged skip a redraw.
            if (txt != style.dedication) { style = style.copy(dedication = txt); applyStyle() }
        }

        // Clears and refills every option container from the current style and unlocks, so it must
        // run after any change that moves a selection or padlock. Ornament option 0 is classic
        // with an empty key, so option i maps to orns[i - 1], and only the first baseCount
        // ornaments can be locked. Fonts lock by their enum index through fontOpen.
        rebuild = {
        // Themes: remote colours first, then unlocked bundled themes, then locked ones.
        b.themeRow.removeAllViews()
        run {
            // Remote colours always come first and are never locked.
            val wrapped = com.elmetia.app.remote.RemoteContent.colours
            val wrappedOrdered = com.elmetia.app.remote.RemoteApply.orderColours(wrapped)
            for (wash in wrappedOrdered) swatch(b.themeRow, wash, false)
        }
        val sortedThemes = com.elmetia.app.remote.RemoteApply.orderColours(CardThemes.all)
        val swatchUnlocked = unlocks.colourKeys.toSet()
        for (th in sortedThemes.filter { it.key in swatchUnlocked }) swatch(b.themeRow, th, false)
        for (th in sortedThemes.filter { it.key !in swatchUnlocked }) swatch(b.themeRow, th, true)

        // Backgrounds — grouped by time of day.
        b.bgBox.removeAllViews()
        val none = FlowRadioGroup(ctx); b.bgBox.addView(none)
        chips(none, listOf(Triple("بدون خلفية", false, style.bgKey.isEmpty()))) {
            // The no-background chip is selected exactly when bgKey is empty.
            style = style.copy(bgKey = ""); applyStyle(); rebuild()
        }
        for (tg in Backgrounds.times) {
            // A whole time group locks at once when its key is absent from unlocks.bgGroups.
            val locked = tg.key !in unlocks.bgGroups
            b.bgBox.addView(TextView(ctx).apply {
                text = (if (locked) "🔒 " else "") + tg.label
                textSize = 17f; setPadding(0, (8 * dp).toInt(), 0, (4 * dp).toInt())
                tag = "keep_font"
            })
            val grp = FlowRadioGroup(ctx); b.bgBox.addView(grp)
            val items = Backgrounds.all.filter { it.group == tg.key }
            // Chip labels keep only the text after the "، " separator; substringAfter returns the
            // whole label when the separator is missing. Index i maps back into items, which was
            // filtered to this group.
            chips(grp, items.map { Triple(it.label.substringAfter("، "), locked, it.key == style.bgKey) }) { i ->
                style = style.copy(bgKey = items[i].key); applyStyle(); rebuild()
            }
        }
        val wrapped = Backgrounds.remoteBgs()
        if (wrapped.isNotEmpty()) {
            // Remote backgrounds get their own heading and group, and are always unlocked.
            b.bgBox.addView(TextView(ctx).apply {
                text = "جديدة"; textSize = 17f
                setPadding(0, (8 * dp).toInt(), 0, (4 * dp).toInt())
                tag = "keep_font"
            })
            val wgrp = FlowRadioGroup(ctx); b.bgBox.addView(wgrp)
            chips(wgrp, wrapped.map { Triple(it.label, false, it.key == style.bgKey) }) { i ->
                style = style.copy(bgKey = wrapped[i].key); applyStyle(); rebuild()
            }
        }

        // Ornaments
        val orns = Ornaments.all(ctx)
        val ornOpts = listOf(Triple("كلاسيكي", false, style.ornamentKey.isEmpty())) +
            orns.mapIndexed { i, o -> Triple(o.label, i < Ornaments.baseCount(ctx) && !unlocks.ornamentOpen(i), style.ornamentKey == o.key) }
        chips(b.ornGroup, ornOpts) { i -> style = style.copy(ornamentKey = if (i == 0) "" else orns[i - 1].key); applyStyle(); rebuild() }

        // Fonts
        val fonts = FontChoice.values().toList()
        chips(b.fontGroup, fonts.mapIndexed { i, f -> Triple(f.label, !unlocks.fontOpen(i), style.font == f) }) { i ->
            style = style.copy(font = fonts[i]); applyStyle(); rebuild()
        }

        // Stickers — tap to add (drag on preview to position).
        val allStickers = Stickers.keys + Stickers.emoji.map { "e:$it" }
        val labelsByKey = allStickers.map { k ->
            val emoji = k.startsWith("e:")
            // Keys prefixed "e:" are emoji and show the emoji itself. Other keys show their label,
            // or the raw key when no label exists.
            if (emoji) k.substring(2) else (Stickers.labels[k] ?: k)
        }
        b.stickerGroup.removeAllViews()
        for ((i, k) in allStickers.withIndex()) {
            // These chips are built directly rather than through chips(), and all of them share
            // the single unlocks.stickers flag.
            val a = RadioButton(ctx, null, 0, R.style.App_ChoiceChip).apply {
                id = View.generateViewId(); text = labelsByKey[i]; tag = "keep_font"
                alpha = if (unlocks.stickers) 1f else 0.68f
            }
            a.setOnClickListener {
                // Sticker chips act as buttons, so never leave one checked.
                (a as? RadioButton)?.isChecked = false
                if (!unlocks.stickers) { Toast.makeText(ctx, lockedMsg, Toast.LENGTH_SHORT).show(); return@setOnClickListener }
                val cur = Stickers.parse(style.stickers)
                // A card holds at most five stickers; further taps toast and leave the style
                // unchanged.
                if (cur.size >= 5) {
                    Toast.makeText(ctx, "الحدّ الأقصى ${arabicNumber(5)} ملصقات في البطاقة", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // Stagger initial positions diagonally so a second tap doesn't pile on the first.
                val base = 0.3f + cur.size * 0.07f
                // Positions are fractions of the card's width and height. The first sticker lands
                // at (0.3, 0.3), the second at (0.37, 0.37) and the fifth at (0.58, 0.58).
                val next = cur + Stickers.Item(k, base, base)
                // No rebuild is needed here, since the sticker chip list itself never changes.
                style = style.copy(stickers = Stickers.encode(next)); applyStyle()
            }
            b.stickerGroup.addView(a)
        }
        b.stickerNote.text = if (unlocks.stickers) "اضغط على ملصق ليُضاف، ثم اسحبه على البطاقة إلى مكانه (حتى ${arabicNumber(5)})" else ""

        // Watermark — hiding it is only possible once unlocked.
        b.switchWatermark.isEnabled = unlocks.watermark
        b.switchWatermark.isChecked = style.hideWatermark && unlocks.watermark
        b.studioUnlockNote.visibility = View.GONE
        }   // ← end of `rebuild`

        // Initial preview render.
        b.studioPreview.dikr = dikrE
        // applyStyle runs before rebuild, and rebuild reads style for its selection marks.
        applyStyle()
        rebuild()
        // Attached after the first rebuild has set isChecked, so that initial assignment can't
        // write back into style.
        b.switchWatermark.setOnCheckedChangeListener { _, checked ->
            if (!unlocks.watermark) return@setOnCheckedChangeListener   // ignore re-checks while locked
            style = style.copy(hideWatermark = checked); applyStyle()
        }

        // Dedication
        for ((i, r) in rels.withIndex()) {
            // Dedication chips are built once, outside rebuild. The first chip starts checked to
            // match relIdx 0.
            val c = RadioButton(ctx, null, 0, R.style.App_ChoiceChip).apply {
                id = View.generateViewId()
                text = r; tag = "keep_font"; isChecked = i == 0
                setOnClickListener { relIdx = i; syncDedication() }
            }
            b.dedicationRelGroup.addView(c)
        }
        if (style.dedication.isNotEmpty()) { b.switchDedication.isChecked = true; b.dedicationBox.visibility = View.VISIBLE }
        // Turning the switch off yields an empty dedication through syncDedication.
        b.switchDedication.setOnCheckedChangeListener { _, on ->
            b.dedicationBox.visibility = if (on) View.VISIBLE else View.GONE; syncDedication()
        }
        b.btnClearName.setOnClickListener { b.dedicationName.setText(""); syncDedication() }
        // Tapping the preview card opens a full-screen preview of the current style.
        b.studioPreviewBox.setOnClickListener {
            runCatching {
                // The dialog gets its own CardPreviewView holding a snapshot of the current style,
                // so later edits don't reach an open dialog.
                val d = Dialog(requireContext(), android.R.style.Theme_Material_Light_NoActionBar)
                val pop = android.widget.FrameLayout(requireContext()).apply {
                    setBackgroundColor(0xFF101417.toInt())
                    val cp = CardPreviewView(requireContext()).apply {
                        this.style = style; sizeKey = style.sizeKey; dikr = dikrE
                    }
                    addView(cp, android.widget.FrameLayout.LayoutParams(
                        android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                        android.widget.FrameLayout.LayoutParams.MATCH_PARENT
                    ).apply {
                        val pad = (12 * dp).toInt()
                        // The bottom margin of 60dp leaves room for the 48dp close button sitting
                        // 16dp above the bottom edge.
                        setMargins(pad, (40 * dp).toInt(), pad, (60 * dp).toInt())
                    })
                    val close = android.widget.Button(requireContext()).apply {
                        text = "إغلاق"; setTextColor(0xFFFFFFFF.toInt())
                        setBackgroundColor(0x33FFFFFF)
                        setOnClickListener { d.dismiss() }
                    }
                    addView(close, android.widget.FrameLayout.LayoutParams(
                        android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                        (48 * dp).toInt(),
                        android.view.Gravity.BOTTOM
                    ).apply { setMargins((24 * dp).toInt(), 0, (24 * dp).toInt(), (16 * dp).toInt()) })
                }
                d.setContentView(pop); d.show()
            }.onFailure { /* context gone — silently skip */ }
        }

        b.dedicationName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) = Unit
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) = Unit
            // Every edit to the name recomputes the dedication.
            override fun afterTextChanged(s: Editable?) = syncDedication()
        })

        // Stickers — remove all
        b.btnStickerClear.setOnClickListener { style = style.copy(stickers = ""); applyStyle() }

        // ── Drag stickers on the preview (tap one to select, drag to move it) ──
        var dragIdx = -1
        // Touch points are normalised to 0–1 of the preview, matching the sticker coordinates. The
        // list is re-parsed from style on each event, so dragIdx indexes that fresh list.
        b.studioPreview.setOnTouchListener { v, ev ->
            val list = Stickers.parse(style.stickers).toMutableList()
            val nx = ev.x / v.width; val ny = ev.y / v.height
            fun dist(i: Int) = kotlin.math.hypot((list[i].x - nx).toDouble(), (list[i].y - ny).toDouble())
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    dragIdx = list.indices.minByOrNull { dist(it) } ?: -1
                    // Grabs the nearest sticker only within 0.12 of the touch. A sticker at (0.3,
                    // 0.3) touched at (0.38, 0.36) is 0.1 away and grabbed; touched at (0.45, 0.3)
                    // it is 0.15 away and ignored. Returning false lets the touch fall through.
                    if (dragIdx >= 0 && dist(dragIdx) > 0.12) dragIdx = -1   // only touches near a sticker
                    // Stops a scrolling parent from stealing the gesture while a sticker is
                    // dragged.
                    if (dragIdx >= 0) v.parent.requestDisallowInterceptTouchEvent(true)
                    dragIdx >= 0
                }
                MotionEvent.ACTION_MOVE -> if (dragIdx >= 0) {
                    // Clamping to 0.08–0.92 keeps the dragged sticker inside the card. Each move
                    // re-encodes the list and redraws the preview.
                    list[dragIdx] = Stickers.Item(list[dragIdx].kind, nx.coerceIn(0.08f, 0.92f), ny.coerceIn(0.08f, 0.92f))
                    style = style.copy(stickers = Stickers.encode(list)); applyStyle(); true
                } else false
                // Reports whether a drag was in progress, then resets it so the next down starts
                // fresh.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { val h = dragIdx >= 0; dragIdx = -1; h }
                else -> false
            }
        }

        // Size picks call only applyStyle, which already re-checks the three size buttons.
        b.btnSizeSquare.setOnClickListener { style = style.copy(sizeKey = "square"); applyStyle() }
        b.btnSizePost.setOnClickListener   { style = style.copy(sizeKey = "post");   applyStyle() }
        b.btnSizeStory.setOnClickListener  { style = style.copy(sizeKey = "story");  applyStyle() }

        // Text size
        b.textSizeSlider.addOnChangeListener { _, value, fromUser ->
            if (fromUser) { style = style.copy(textScale = value / 100f); applyStyle() }
        }
        // Set after the listener is added; this programmatic change arrives with fromUser false
        // and leaves style untouched. A stored scale of 2.0 shows as 150 while style keeps 2.0
        // until the user moves the slider.
        b.textSizeSlider.value = (style.textScale.coerceIn(0.7f, 1.5f) * 100f)

        b.btnSaveStyle.setOnClickListener {
            // Only persists the style; the preview is unaffected.
            settings.saveCardStyle(style)
            Toast.makeText(requireContext(), "تم حفظ ذوقك، سيُطبق على كل بطاقة جديدة", Toast.LENGTH_LONG).show()
        }

        b.btnSaveGallery.setOnClickListener {
            // Older Android versions need the storage permission before saving to the Gallery.
            if (GallerySaver.needsLegacyPermission() &&
                ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
            ) {
                // The deferred save captures the dikr and the style as they are at this tap.
                pendingSave = { saveToGallery(dikrE, style) }
                storagePerm.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            } else {
                saveToGallery(dikrE, style)
            }
        }

        b.btnShareCard.setOnClickListener {
            try {
                // The bitmap size comes from the size key. The forExport flag is set on a copy, so
                // the live style stays unchanged.
                val (w, h) = CardRenderer.sizeFor(style.sizeKey)
                val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                CardRenderer.render(requireContext(), Canvas(bmp), w, h, dikrE, style.copy(forExport = true))
                // Falls back to sharing the dikr as text when the image share reports failure or
                // rendering throws.
                if (!ShareHelper.shareImage(requireContext(), bmp)) ShareHelper.shareText(requireContext(), dikrE)
            } catch (e: Exception) {
                ShareHelper.shareText(requireContext(), dikrE)
            }
        }
    }

    /** Renders the current card and writes it to the public Gallery. Toasts the outcome. */
    private fun saveToGallery(dikrE: Dikr, style: CardStylePrefs) {
        val ctx = requireContext()
        // runCatching turns any throwable from rendering or saving into false, so the outcome
        // toast always appears.
        val ok = runCatching {
            val (w, h) = CardRenderer.sizeFor(style.sizeKey)
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            CardRenderer.render(ctx, Canvas(bmp), w, h, dikrE, style.copy(forExport = true))
            GallerySaver.save(ctx, bmp)
        }.getOrDefault(false)
        Toast.makeText(
            ctx,
            if (ok) "تم حفظ البطاقة في المعرض (مجلد Elmetia)"
            else "تعذّر الحفظ: اتأكد إن في مساحة فاضية على الجهاز.",
            Toast.LENGTH_LONG
        ).show()
    }

    private fun arabicNumber(n: Int) = DailyStats.arabic(n)

    /**
     * Drops the binding so views aren't retained. Closures from buildStudio read b at call time
     * and would throw if run afterwards.
     */
    override fun onDestroyView() { super.onDestroyView(); _b = null }
}
