/*
 * Builds the listening screen in code: a title, the reciter rail, the style chips, the start-ayah
 * row, the transport buttons (previous, play/pause, next, stop, read the text), a status line and
 * the surah list. skeleton hands back the views QuranActivity keeps; fillReciters and fillList
 * rebuild the rail and the list for a selection.
 */
package com.elmetia.app.quran

import android.app.Activity
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.elmetia.app.R
import com.elmetia.app.quran.MushafViews.CREAM
import com.elmetia.app.quran.MushafViews.DIM
import com.elmetia.app.quran.MushafViews.GOLD
import com.elmetia.app.quran.MushafViews.dp
import com.elmetia.app.quran.MushafViews.label

object QuranAudioViews {

    interface Actions {
        fun onPrev()
        fun onPlay()
        fun onNext()
        fun onStop()
        fun onReadText()
    }

    class Skeleton(
        val root: View, val status: TextView, val play: ImageView,
        val reciterRow: LinearLayout, val styleRow: LinearLayout,
        val ayahRow: LinearLayout, val ayahBox: EditText, val listHost: LinearLayout,
    )

    private const val BG = 0xFF1B3B36.toInt()
    private const val CARD = 0x3314302F
    private const val INK_ON_GOLD = 0xFF10201F.toInt()

    fun skeleton(a: Activity, actions: Actions): Skeleton {
        val root = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setBackgroundColor(BG)
            setPadding(dp(a, 14f), dp(a, 12f), dp(a, 14f), 0)
        }
        root.addView(label(a, "استمع للقرآن الكريم", 20f, GOLD, bold = true).apply { gravity = Gravity.CENTER },
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(a, 10f) })

        val reciterRow = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL }
        root.addView(rail(a, reciterRow), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        val styleRow = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL }
        root.addView(rail(a, styleRow), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(a, 8f) })

        val ayahBox = EditText(a).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            hint = "رقم الآية"
            setTextColor(CREAM); setHintTextColor(DIM)
            minWidth = dp(a, 90f)
        }
        val ayahRow = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(label(a, "ابدأ من الآية:", 14f, CREAM), LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
            addView(ayahBox, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = dp(a, 8f) })
            visibility = View.GONE
        }
        root.addView(ayahRow, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(a, 6f) })

        val play = ImageView(a).apply {
            setImageResource(R.drawable.ic_widget_radio_play)
            contentDescription = "تشغيل"
            setPadding(dp(a, 8f), dp(a, 8f), dp(a, 8f), dp(a, 8f))
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(GOLD) }
            setOnClickListener { actions.onPlay() }
        }
        val controls = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            addView(button(a, "السابقة") { actions.onPrev() })
            addView(play, LinearLayout.LayoutParams(dp(a, 52f), dp(a, 52f)).apply { marginStart = dp(a, 8f); marginEnd = dp(a, 8f) })
            addView(button(a, "التالية") { actions.onNext() })
            addView(button(a, "إيقاف") { actions.onStop() }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = dp(a, 8f) })
        }
        root.addView(controls, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(a, 10f) })

        val status = label(a, "اختر القارئ ثم السورة.", 14f, CREAM).apply { gravity = Gravity.CENTER }
        root.addView(status, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(a, 8f) })
        root.addView(button(a, "اقرأ نص السورة") { actions.onReadText() },
            LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = dp(a, 8f) })

        val listHost = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        root.addView(ScrollView(a).apply { addView(listHost) },
            LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f).apply { topMargin = dp(a, 10f) })
        return Skeleton(root, status, play, reciterRow, styleRow, ayahRow, ayahBox, listHost)
    }

    fun fillReciters(row: LinearLayout, reciters: List<QuranAudio.Reciter>, selected: Int, onPick: (Int) -> Unit) {
        row.removeAllViews()
        val ctx = row.context
        reciters.forEachIndexed { i, r ->
            row.addView(chip(ctx, r.name, i == selected) { onPick(i) })
        }
    }

    fun fillList(host: LinearLayout, surahs: List<QuranStore.SurahMeta>, selected: Int, onPick: (QuranStore.SurahMeta) -> Unit) {
        host.removeAllViews()
        val ctx = host.context
        if (surahs.isEmpty()) {
            host.addView(label(ctx, "تعذّر تحميل فهرس السور.", 14f, DIM))
            return
        }
        for (s in surahs) {
            val on = s.id == selected
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(ctx, 10f), dp(ctx, 10f), dp(ctx, 10f), dp(ctx, 10f))
                background = GradientDrawable().apply {
                    cornerRadius = dp(ctx, 12f).toFloat()
                    setColor(if (on) GOLD else CARD)
                }
                setOnClickListener { onPick(s) }
            }
            row.addView(label(ctx, MushafViews.arDigits(s.id), 15f, if (on) INK_ON_GOLD else GOLD, bold = true),
                LinearLayout.LayoutParams(dp(ctx, 40f), WRAP_CONTENT))
            row.addView(label(ctx, "سورة ${s.name}", 16f, if (on) INK_ON_GOLD else CREAM, bold = true),
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            row.addView(label(ctx, "${s.ayahCount} آية · ${s.typeLabel}", 12f, if (on) INK_ON_GOLD else DIM))
            host.addView(row, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(ctx, 6f) })
        }
    }

    private fun rail(ctx: Context, row: LinearLayout) = HorizontalScrollView(ctx).apply {
        isHorizontalScrollBarEnabled = false
        addView(row)
    }

    private fun chip(ctx: Context, t: String, selected: Boolean, onClick: () -> Unit) =
        label(ctx, t, 14f, if (selected) INK_ON_GOLD else CREAM, bold = selected).apply {
            setPadding(dp(ctx, 14f), dp(ctx, 9f), dp(ctx, 14f), dp(ctx, 9f))
            background = GradientDrawable().apply {
                cornerRadius = dp(ctx, 18f).toFloat()
                setColor(if (selected) GOLD else CARD)
                setStroke(dp(ctx, 1f), GOLD)
            }
            setOnClickListener { onClick() }
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginEnd = dp(ctx, 6f) }
        }

    private fun button(ctx: Context, t: String, onClick: () -> Unit) =
        label(ctx, t, 13f, CREAM, bold = true).apply {
            gravity = Gravity.CENTER
            setPadding(dp(ctx, 10f), dp(ctx, 8f), dp(ctx, 10f), dp(ctx, 8f))
            background = GradientDrawable().apply {
                cornerRadius = dp(ctx, 14f).toFloat()
                setColor(CARD)
                setStroke(dp(ctx, 1f), GOLD)
            }
            setOnClickListener { onClick() }
        }
}
