/*
 * Builds a scrollable right-to-left screen about the member's points from a rules JSON object
 * fetched off the main thread. load clears the body, shows a loading line, calls UsersApi.rules on
 * a worker thread and hands the result to render on the UI thread. render rebuilds the body from
 * scratch: an error line and retry button when there is no data, otherwise a header, the send and
 * code buttons, and the earn, caps and spend sections. render then starts a second thread that
 * fills in the balance and stores it in lastPoints, which the transfer and code flows receive.
 * Every action's completion callback calls load(force = true), so the whole screen is redrawn.
 */
package com.elmetia.app.ui

import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.elmetia.app.remote.UsersApi
import com.elmetia.app.util.Arabic
import com.elmetia.app.util.Num

import org.json.JSONArray
import org.json.JSONObject

/**
 * One place for the member's points: the balance, sending and codes, how to
 * earn them, the daily caps, and how they're spent.
 */
class PointsActivity : AppCompatActivity() {

    private lateinit var body: LinearLayout
    /**
     * d is the screen density, and dp() multiplies by it and truncates. For example, 20f at
     * density 2.75 gives 55 pixels.
     */
    private val d by lazy { resources.displayMetrics.density }
    private fun dp(v: Float): Int = (v * d).toInt()
    /**
     * Both colours are lazy because the theme can only be read once the activity is live. Each
     * takes TypedValue.data, which is the colour value when the attribute holds a plain colour.
     */
    private val onSurface by lazy {
        TypedValue().also {
            theme.resolveAttribute(com.google.android.material.R.attr.colorOnSurface, it, true)
        }.data
    }
    private val primary by lazy {
        TypedValue().also {
            theme.resolveAttribute(androidx.appcompat.R.attr.colorPrimary, it, true)
        }.data
    }

    /**
     * Every resource lookup in this activity, including the density and theme reads above, goes
     * through the context returned by Arabic.wrap.
     */
    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(Arabic.wrap(newBase))

    override fun onCreate(savedInstanceState: Bundle?) {
        // applyAppFont runs before super.onCreate, so it acts before the base class sets anything
        // up.
        applyAppFont(this)
        super.onCreate(savedInstanceState)

        val surface = TypedValue().also {
            theme.resolveAttribute(android.R.attr.colorBackground, it, true)
        }.data
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // The layout is forced to right-to-left whatever the device locale is, so
            // Gravity.START in text() lands on the right.
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setBackgroundColor(surface)
            body = LinearLayout(this@PointsActivity).apply {
                orientation = LinearLayout.VERTICAL
                // body is assigned inside root's apply block. load and render write into it, so it
                // must exist before load is called below.
                setPadding(dp(20f), dp(18f), dp(20f), dp(26f))
            }
            // With a height of 0 and a weight of 1, the ScrollView takes whatever height is left
            // in root after its other children.
            addView(ScrollView(this@PointsActivity).apply { addView(body) },
                LinearLayout.LayoutParams(-1, 0, 1f))
        }
        setContentView(root)
        BottomNavHelper.attach(this)
        title = "النقط"
        applyChosenFont(root)
        // The first load is not forced. render receives forced = false, so the refresh button is
        // left out on this first pass.
        load(force = false)
    }

    private fun text(t: String, sp: Float, bold: Boolean, color: Int) =
        TextView(this).apply {
            setText(t)
            textSize = sp
            setTextColor(color)
            gravity = Gravity.START
            if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
        }

    private fun title(t: String) = text(t, 19f, true, primary).apply {
        setPadding(0, dp(18f), 0, dp(6f))
    }

    /**
     * Adds one list entry. A null sub gives a single line, and otherwise a smaller, dimmer second
     * line is added.
     */
    private fun row(main: String, sub: String?) {
        val block = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(9f), 0, dp(9f))
        }
        block.addView(text(main, 16.5f, false, onSurface))
        if (sub != null) block.addView(
            text(sub, 13.5f, false, (onSurface and 0x00FFFFFF) or 0xAA000000.toInt())
                .apply { setPadding(0, dp(3f), 0, 0) })
        body.addView(block)
    }

    fun load(force: Boolean) {
        body.removeAllViews()
        body.addView(text("بيحمّل…", 16f, false, onSurface))
        val self = this
        Thread {
            // Any throwable from the fetch becomes null, which render turns into the error message
            // with a retry button.
            val bundle = try { UsersApi.rules(self, force) } catch (_: Throwable) { null }
            self.runOnUiThread {
                // When there is no bundle, fresh falls back to false. forced is passed through
                // unchanged and decides whether the refresh button appears.
                render(bundle?.json, fresh = bundle?.fresh ?: false, forced = force)
            }
        }.start()
    }

    private fun render(rules: JSONObject?, fresh: Boolean, forced: Boolean) {
        body.removeAllViews()
        if (rules == null) {
            body.addView(text(
                "تعذّر جلب تفاصيل النقاط الآن. تحقّق من الاتصال وأعد المحاولة.",
                16f, false, onSurface))
            body.addView(GlassButton(this).apply {
                setText("أعد المحاولة")
                setOnClickListener { load(force = true) }
            }, LinearLayout.LayoutParams(-1, dp(48f)).apply { topMargin = dp(14f) })
            return
        }
        val flags = rules.optJSONObject("flags") ?: JSONObject()
        // If flags is missing, an empty object stands in, so every flag read from it takes its
        // default of false.
        val buyable = flags.optBoolean("buyable", false)

        body.addView(text("النقط", 23f, true, primary))
        body.addView(text(
            if (!buyable) "النقط مجانية تمامًا، ومش بتتشرى بفلوس."
            else "النقط بتتاح للشراء.",
            15.5f, false, onSurface).apply { setPadding(0, dp(6f), 0, dp(2f)) })
        // When fresh is false, a dimmed line says the numbers come from the last update saved on
        // the device.
        if (!fresh) body.addView(text(
            "هذه الأرقام من آخر تحديث محفوظ على جهازك.",
            13f, false, (onSurface and 0x00FFFFFF) or 0xAA000000.toInt()))

        // The dash placeholder stays until the balance thread at the end of render replaces it.
        val balanceView = text("رصيدك: —", 16f, false, onSurface)
            .apply { setPadding(0, dp(10f), 0, 0) }
        body.addView(balanceView)

        // ----------------------------------------------------------- send
        // All three ways to hand points over.
        body.addView(title("إرسال نقط"))
        renderSendEntry("بالمعرف", "أرسل إلى شخص بمعرّفه", mode = "id")
        renderSendEntry("من الأصدقاء", "تبعت لصاحب من قايمة أصدقائك", mode = "friends")
        GlassButton(this).apply {
            setText("بالكود")
            textSize = 15f
            contentDescription = "تبعت لصاحب كود"
            layoutParams = LinearLayout.LayoutParams(-1, dp(48f)).apply { topMargin = dp(8f) }
            setOnClickListener {
                // lastPoints is read when the button is clicked, not when it is built. So the flow
                // gets the fetched balance if that fetch has finished, and 0 otherwise.
                PointsCodes.sendByCode(this@PointsActivity, lastPoints) { load(force = true) }
            }
            body.addView(this)
        }

        // ----------------------------------------------------------- codes
        // Either side of a code from here - redeem one somebody handed you,
        // or make one to hand round.
        body.addView(title("أكواد النقط"))
        GlassButton(this).apply {
            setText("إضافة نقاط بكود")
            textSize = 15f
            layoutParams = LinearLayout.LayoutParams(-1, dp(48f)).apply { topMargin = dp(8f) }
            setOnClickListener { PointsCodes.redeem(this@PointsActivity) { load(force = true) } }
            body.addView(this)
        }
        GlassButton(this).apply {
            setText("إنشاء كود نقاط")
            textSize = 15f
            layoutParams = LinearLayout.LayoutParams(-1, dp(48f)).apply { topMargin = dp(8f) }
            setOnClickListener {
                PointsCodes.create(this@PointsActivity, lastPoints) { load(force = true) }
            }
            body.addView(this)
        }

        // ----------------------------------------------------------- earn
        val earn = rules.optJSONArray("earn")
        // Each section, including its title, is left out when its array is missing or empty.
        if (earn != null && earn.length() > 0) {
            body.addView(title("كيف تكسب نقاطًا"))
            for (i in 0 until earn.length()) {
                val e = earn.optJSONObject(i) ?: continue
                // An entry is skipped when it is not an object or when UsersApi.clean returns null
                // for its label.
                val label = UsersApi.clean(e.optString("label", "")) ?: continue
                val pts = e.optInt("points", 0)
                val notes = mutableListOf<String>()
                if (e.optBoolean("once_per_day", false)) notes += "مرة واحدة في اليوم"
                UsersApi.clean(e.optString("note", ""))?.let { notes += it }
                // For example, label X with points 5, once_per_day true and note Y shows "X  +5"
                // with the sub line "مرة واحدة في اليوم · Y". With no notes, the joined string is
                // empty and takeIf turns it into null, so the row has one line.
                row("$label  +$pts", notes.joinToString(" · ").takeIf { it.isNotBlank() })
            }
        }

        // --------------------------------------------------------- caps
        val caps = rules.optJSONArray("caps")
        if (caps != null && caps.length() > 0) {
            body.addView(title("السقف اليومي"))
            for (i in 0 until caps.length()) {
                val c = caps.optJSONObject(i) ?: continue
                val label = UsersApi.clean(c.optString("label", "")) ?: continue
                val notes = mutableListOf<String>()
                val covers = c.optJSONArray("covers")
                if (covers != null && covers.length() > 0) {
                    val parts = mutableListOf<String>()
                    for (j in 0 until covers.length()) {
                        // covers holds keys into the earn array, and labelOf turns each key into
                        // that entry's label. Keys with no match are dropped, and if none match,
                        // the covers note is left out.
                        labelOf(earn, covers.optString(j, ""))?.let { parts += it }
                    }
                    if (parts.isNotEmpty()) notes += "بيغطي: " + parts.joinToString("، ")
                }
                UsersApi.clean(c.optString("note", ""))?.let { notes += it }
                row("$label  ${c.optInt("points", 0)} نقطة", notes.joinToString(" · ").takeIf { it.isNotBlank() })
            }
        }

        // --------------------------------------------------------- spend
        val spend = rules.optJSONArray("spend")
        if (spend != null && spend.length() > 0) {
            body.addView(title("فيمَ تصرفها"))
            // The friends-only flag is read once and applies only to the entry whose key is
            // "transfer".
            val friendsOnlyTransfer = flags.optBoolean("transfer_friends_only", false)
            for (i in 0 until spend.length()) {
                val s = spend.optJSONObject(i) ?: continue
                val label = UsersApi.clean(s.optString("label", "")) ?: continue
                val pts = s.optInt("points", 0)
                val isTransfer = s.optString("key", "") == "transfer"
                // An entry counts as free when it is flagged free or its points are 0 or less. For
                // example, points 0 shows "مجانًا" instead of "0 نقطة".
                val free = s.optBoolean("free", false) || pts <= 0
                val notes = mutableListOf<String>()
                if (s.optBoolean("first_free", false)) notes += "أول مرة مجانًا"
                // The transfer entry's limits are shown by its range line, so
                // the per-day quotas are skipped for it.
                if (!isTransfer && s.optInt("max_per_day", 0) > 0) notes += "بحد أقصى ${s.optInt("max_per_day", 0)} في اليوم"
                if (s.optBoolean("refund_on_reject", false)) notes += "بتترجع لو اترفضت"
                // The range note appears for any entry with min above 0, not only transfers. For
                // example, min 10 and max_per_transfer 500 give "من 10 لـ 500 في المرة", and an
                // absent max reads as 0.
                if (s.optInt("min", 0) > 0) notes += "من ${s.optInt("min", 0)} لـ ${s.optInt("max_per_transfer", 0)} في المرة"
                if (!isTransfer && s.optInt("max_transfers_per_day", 0) > 0) notes += "بحد أقصى ${s.optInt("max_transfers_per_day", 0)} تحويلات في اليوم"
                if (s.optBoolean("owner_set", false)) notes += "السعر الافتراضي، ولكل خلفية سعرها"
                if (friendsOnlyTransfer && isTransfer) notes += "للأصدقاء فقط"
                UsersApi.clean(s.optString("note", ""))?.let { notes += it }
                val cost = if (free) "مجانًا" else "$pts نقطة"
                row("$label  $cost", notes.joinToString(" · ").takeIf { it.isNotBlank() })
            }
        }

        // The refresh button only appears on renders that came from a forced load, such as after a
        // retry or a finished action.
        if (forced) body.addView(GlassButton(this).apply {
            setText("تحديث")
            setOnClickListener { load(force = true) }
        }, LinearLayout.LayoutParams(-1, dp(48f)).apply { topMargin = dp(18f) })

        // The live balance is fetched separately. A failed fetch leaves the
        // "—" placeholder in place.
        val self = this
        Thread {
            // If me() returns null, has no points field or throws, the result is -1. Negative
            // values are ignored, so the placeholder stays and lastPoints is not changed.
            val points = try { UsersApi.me(self)?.optInt("points", -1) ?: -1 } catch (_: Throwable) { -1 }
            if (points >= 0) {
                lastPoints = points
                self.runOnUiThread {
                    // Any failure while setting the balance text is swallowed.
                    try { balanceView.text = "رصيدك: ${Num.ar(points)} نقطة" } catch (_: Throwable) {}
                }
            }
        }.start()
    }

    /** One send entry; opens the transfer flow in the given mode. */
    private fun renderSendEntry(label: String, hint: String, mode: String) {
        // The mode string is passed unchanged to TransferPoints.open. Its completion callback
        // reloads the screen like the other actions do.
        GlassButton(this).apply {
            setText(label)
            textSize = 15f
            contentDescription = hint
            layoutParams = LinearLayout.LayoutParams(-1, dp(48f)).apply { topMargin = dp(8f) }
            setOnClickListener {
                TransferPoints.open(this@PointsActivity, lastPoints, mode) { load(force = true) }
            }
            body.addView(this)
        }
    }

    /**
     * lastPoints is 0 until a balance fetch succeeds, and each successful fetch after a render
     * overwrites it.
     */
    private var lastPoints: Int = 0

    /**
     * Scans the array in order and returns the cleaned label of the first entry whose key matches.
     * It returns null for a null array, a blank key, no match, or a label that cleans to null.
     */
    private fun labelOf(arr: JSONArray?, key: String): String? {
        if (arr == null || key.isBlank()) return null
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            if (o.optString("key", "") == key) return UsersApi.clean(o.optString("label", ""))
        }
        return null
    }
}
