package com.elmetia.app.ui

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.elmetia.app.R
import com.elmetia.app.data.SettingsStore

/**
 * Process-wide map from font key to loaded typeface, filled only by appTypeface. A failed load is
 * never stored, so it is tried again on the next call.
 */
private val fontCache = HashMap<String, Typeface>()

/** يطبّق على الشاشة ثيم التطبيق المختار، ثم نمط الإناث عند الحاجة، ثم نمط الخط المختار. */
fun AppCompatActivity.applyAppFont() {
    // Theme index 1 to 6 picks ThemeTwo to ThemeSeven. Zero or any other value falls back to
    // ThemeOne.
    val themeStyle = when (SettingsStore(this).appTheme) {
        1 -> R.style.ThemeTwo
        2 -> R.style.ThemeThree
        3 -> R.style.ThemeFour
        4 -> R.style.ThemeFive
        5 -> R.style.ThemeSix
        6 -> R.style.ThemeSeven
        else -> R.style.ThemeOne
    }
    // Styles are applied in a set order (theme, then the female overlay, then the font style),
    // each with force=true. Because of this order, the font attributes override whatever the theme
    // set. A style that throws is skipped, and the earlier ones stay in effect.
    try { theme.applyStyle(themeStyle, true) } catch (t: Throwable) { }
    if (SettingsStore(this).gender == "female") {
        try { theme.applyStyle(R.style.ThemeFemale, true) } catch (t: Throwable) { }
    }
    val fontStyle = when (SettingsStore(this).appFontKey) {
        "scheherazade" -> R.style.FontScheherazade
        "tajawal" -> R.style.FontTajawal
        "harmattan" -> R.style.FontHarmattan
        "plex" -> R.style.FontPlex
        "cairo" -> R.style.FontCairo
        "ruqaa" -> R.style.FontRuqaa
        else -> R.style.FontAlmarai
    }
    try { theme.applyStyle(fontStyle, true) } catch (t: Throwable) { }
}

@JvmName("applyAppFontTo")
fun applyAppFont(activity: AppCompatActivity) = activity.applyAppFont()

/** يحمّل خط الشاشة المختار من res/font (يُعاد استخدام الحافظة). */
fun appTypeface(context: Context): Typeface? {
    val key = SettingsStore(context).appFontKey
    // The key is read from settings on every call, so a changed font choice loads and caches a new
    // entry while older entries remain.
    fontCache[key]?.let { return it }
    val res = when (key) {
        "scheherazade" -> R.font.scheherazade
        "tajawal" -> R.font.tajawal
        "harmattan" -> R.font.harmattan
        "plex" -> R.font.plex
        "cairo" -> R.font.cairo
        "ruqaa" -> R.font.arefruqaa
        else -> R.font.almarai
    }
    // Any exception while loading yields null. Callers treat null as "leave fonts unchanged".
    val tf = try { ResourcesCompat.getFont(context, res) } catch (e: Exception) { null }
    if (tf != null) fontCache[key] = tf
    return tf
}

/** عرض أقصى للمحتوى (dp). على الهواتف لا أثر؛ وعلى الأجهزة اللوحية يُحصَر المحتوى وسط الشاشة. */
const val MAX_CONTENT_DP = 640

@JvmName("applyChosenFontTo")
fun applyChosenFont(view: View) = view.applyChosenFont()

/** يطبّق الخط المختار (مع الحفاظ على عريض/مائل الأصلي). يمرّ فوق أي خط سابق لضمان الاتساق. */
fun View.applyChosenFont() {
    try { limitContentWidth() } catch (t: Throwable) { }   // تعديل مستقل عن الخط وآمن
    // Width limiting runs before the font lookup, so it still applies when no typeface can be
    // loaded.
    val chosen = appTypeface(context) ?: return
    fun walk(v: View) {
        if (v.tag == "keep_font") return   // العناصر الموسومة keep_font تحتفظ بخطها
        if (v is android.widget.TextView) {
            // The view's current style (bold, italic) is passed along so only the family changes.
            // A view with no typeface gets NORMAL.
            try { v.setTypeface(chosen, v.typeface?.style ?: android.graphics.Typeface.NORMAL) } catch (t: Throwable) { }
        }
        // The walk is depth-first over every descendant. A keep_font tag on a group skips its
        // whole subtree.
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    // يمرّ على كامل شجرة العرض ثم يعيد التخطيط
    walk(this)
    try { requestLayout() } catch (t: Throwable) { }
}

/**
 * هوامش جانبية = نصف الفائض فوق [maxPx]، بحدّ أدنى [minPx].
 */
fun sidePaddingFor(width: Int, maxPx: Int, minPx: Int = 0): Int =
    if (width > maxPx) maxOf((width - maxPx) / 2, minPx) else minPx

private fun View.applyContentLimit(maxPx: Int) {
    // The tag marks a view as already set up. Repeated calls therefore never stack listeners or
    // save already-widened padding as the base.
    if (getTag(R.id.tag_base_pad) != null) return
    val base = intArrayOf(paddingLeft, paddingRight)
    setTag(R.id.tag_base_pad, base)
    if (this is android.view.ViewGroup) clipToPadding = false
    // Padding is recomputed from the saved base on every layout. For example, width 1600px and
    // maxPx 1280 give 160 extra on each side. Padding is only set when it differs, which avoids a
    // needless relayout.
    addOnLayoutChangeListener { v, l, _, r, _, _, _, _, _ ->
        val extra = sidePaddingFor(r - l, maxPx)
        val newLeft = base[0] + extra
        val newRight = base[1] + extra
        if (v.paddingLeft != newLeft || v.paddingRight != newRight)
            v.setPadding(newLeft, v.paddingTop, newRight, v.paddingBottom)
    }
}

/**
 * يحصر محتوى الشاشة بعرض أقصى: الأدوات القابلة للتمرير (ScrollView وRecyclerView) أو الموسومة
 * `tag="limit_width"` تُضاف لها هوامش جانبية متوازنة لتتوسط الشاشة، دون المرور على أبنائها. على
 * الهواتف (عرض ≤ الحدّ) لا أثر.
 */
fun android.view.View.limitContentWidth() {
    // For example, at density 2.0 this gives 1280px.
    val maxPx = (MAX_CONTENT_DP * resources.displayMetrics.density).toInt()
    fun walk(v: android.view.View) {
        // Matching views get the limit and their children are not visited. Other groups are
        // searched recursively.
        if (v is android.widget.ScrollView || v is androidx.recyclerview.widget.RecyclerView
            || v.tag == "limit_width") {
            v.applyContentLimit(maxPx)
        } else if (v is android.view.ViewGroup) {
            for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
    }
    walk(this)
    try { requestLayout() } catch (t: Throwable) { }
}
