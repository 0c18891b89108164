/*
 * Builds one scrolling right-to-left screen entirely in code: a dua of the day chosen by date,
 * chips that list the duas for a chosen state, a reading-streak achievement card, and a request
 * for a name on the honor board. onCreate creates the root layout and calls build() to fill it,
 * then applies the chosen font to everything built. build() opens the first state that has content
 * through renderState(), which refills the shared duasBox. Name submission runs its checks on a
 * background thread and hands the result to showNameResult(), which recreates the activity so
 * build() runs again with the updated streak state.
 */
package com.elmetia.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.elmetia.app.data.ContentRepository
import com.elmetia.app.data.Dikr
import com.elmetia.app.quran.StreakStore
import com.elmetia.app.share.ShareHelper
import com.elmetia.app.util.Arabic
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import java.time.LocalDate

/**
 * شاشة البطاقات: دعاء اليوم، أدعية من محتوى التطبيق حسب حالة يختارها المستخدم،
 * وبطاقة الإنجاز وطلب الاسم في لوحة الشرف.
 */
class CardsActivity : AppCompatActivity() {

    /**
     * Callers put SECTION_STATE under EXTRA_SECTION to open the screen already scrolled to the
     * state section.
     */
    companion object {
        const val SECTION_STATE = "state"
        const val EXTRA_SECTION = "section"
    }

    private lateinit var repo: ContentRepository
    /**
     * Density is read on every call. pad converts dp to pixels and truncates, so pad(18) at
     * density 2.75 gives 49.
     */
    private val density get() = resources.displayMetrics.density
    private fun pad(v: Int) = (v * density).toInt()
    private lateinit var root: LinearLayout
    private lateinit var scroll: ScrollView
    /**
     * build() sets both of these; they stay null until it runs, so the scroll callback and
     * renderState skip their work before then.
     */
    private var stateTitle: View? = null
    private var duasBox: LinearLayout? = null

    /** الحالات المختارة → تجمع أدعية من وسوم (فئات) تخزين المحتوى. */
    private data class State(val label: String, val cats: List<String>)

    /**
     * Chips appear in this order, and build() opens the first state that has items. A state whose
     * categories are all empty gets no chip.
     */
    private val states = listOf(
        State("قلق وهمّ", listOf("distress")),
        State("رزق وشكر", listOf("gratitude")),
        State("مرض وشفاء", listOf("sick")),
        State("سفر", listOf("travel")),
        State("أدعية من القرآن", listOf("quran_duas")),
        State("أدعية جامعة", listOf("jami")),
        State("قبل النوم", listOf("sleep")),
        State("الرقية الشرعية", listOf("ruqyah")),
    )

    override fun attachBaseContext(newBase: Context) {
        /**
         * The base context is wrapped before it is attached, so the activity resolves resources
         * through the wrapped context from the start.
         */
        super.attachBaseContext(Arabic.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate, so it acts before the window and views are set up.
        applyAppFont(this)
        super.onCreate(savedInstanceState)
        title = "البطاقات"
        repo = ContentRepository(this)

        val tv = TypedValue()
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setBackgroundColor(themed(tv, android.R.attr.colorBackground))
            setPadding(pad(18), pad(16), pad(18), pad(24))
        }
        scroll = ScrollView(this).apply { addView(root) }
        setContentView(scroll)
        // كل تبويبات التطبيق (الشريط) في كل شاشة ليتنقل المستخدم بينها بلا عودة.
        BottomNavHelper.attach(this)

        build()
        applyChosenFont(root)   // يطبّق الخط المختار على كل العناصر بعد بنائها
        // عند فتح الشاشة على قسم «حالتك» يُمرَّر إليه مباشرة.
        if (intent.getStringExtra(EXTRA_SECTION) == SECTION_STATE) {
            // Posted so it runs after layout. Before the first layout pass the heading's top is
            // still 0, and maxOf keeps the target from going negative.
            scroll.post {
                stateTitle?.let { scroll.smoothScrollTo(0, maxOf(0, it.top - pad(8))) }
            }
        }
    }

    /**
     * Reuses the caller's TypedValue, resolving references, and returns its data as a color int.
     */
    private fun themed(tv: TypedValue, attr: Int): Int { theme.resolveAttribute(attr, tv, true); return tv.data }
    private fun onSurface(): Int {
        val tv = TypedValue(); theme.resolveAttribute(com.google.android.material.R.attr.colorOnSurface, tv, true); return tv.data
    }
    private fun primary(): Int {
        val tv = TypedValue(); theme.resolveAttribute(androidx.appcompat.R.attr.colorPrimary, tv, true); return tv.data
    }
    private fun muted(): Int {
        val tv = TypedValue(); theme.resolveAttribute(com.google.android.material.R.attr.colorOnSurfaceVariant, tv, true); return tv.data
    }

    private fun heading(t: String) = TextView(this).apply {
        text = t; textSize = 20f
        setTextColor(primary()); setTypeface(typeface, android.graphics.Typeface.BOLD)
        setPadding(0, pad(16), 0, pad(6))
    }
    private fun body(t: String, size: Float = 16f) = TextView(this).apply {
        text = t; textSize = size; setTextColor(onSurface()); setPadding(0, pad(4), 0, pad(8))
    }
    private fun action(t: String, onClick: () -> Unit) = GlassButton(this).apply {
        text = t; textSize = 15f; setOnClickListener { onClick() }
    }

    private fun build() {
        // Clearing first means build() can run again without duplicating the sections.
        root.removeAllViews()

        root.addView(TextView(this).apply {
            text = "بطاقات بنفكّرك"; textSize = 24f
            setTextColor(primary()); setTypeface(typeface, android.graphics.Typeface.BOLD)
        })
        root.addView(body("بدلًا من البحث عن منشورات الأدعية والأذكار الجاهزة، اختر بطاقتك وصمّمها على ذوقك وأرسلها في ثوانٍ", 14f))

        // – دعاء اليوم
        root.addView(heading("دعاء اليوم"))
        // Falls back to quran_duas only when jami has no items.
        val day = repo.itemsIn("jami").ifEmpty { repo.itemsIn("quran_duas") }
        // Indexing by epoch day modulo size keeps the same dua all day and moves to the next one
        // daily. For example, day 20000 with 7 items gives index 1. The remainder is below size,
        // so toInt() cannot overflow.
        val dua = if (day.isEmpty()) null else day[(LocalDate.now().toEpochDay() % day.size).toInt()]
        if (dua == null) root.addView(body("لا توجد أدعية محمّلة الآن."))
        else {
            root.addView(duaText(dua.text, 17f))
            root.addView(refLine(dua.ref))
            root.addView(action("بطاقة دعاء اليوم (ستوري)") { ShareHelper.shareCardAsk(this, dua) })
        }

        // – بطاقة «حالتك» — اختيار يدوي
        val title = heading("اختار دعاء لحالتك")
        stateTitle = title
        root.addView(title)
        root.addView(body("اختار حالتك، وتطلع لك أدعية كاملة من محتوى التطبيق، وتقدر تعملها بطاقة أو تنسخها.", 14f))
        val chips = ChipGroup(this).apply {
            isSingleSelection = true
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            chipSpacingVertical = pad(6); chipSpacingHorizontal = pad(6)
        }
        val duasBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        this.duasBox = duasBox
        states.forEach { st ->
            val n = st.cats.sumOf { repo.itemsIn(it).size }
            if (n == 0) return@forEach
            val c = Chip(this).apply {
                this.text = "${st.label} ($n)"; textSize = 14f; isCheckable = true
                isCheckedIconVisible = false; chipCornerRadius = 22f * density
                // ChipGroup's single selection handles the checked state; the click only refills
                // duasBox.
                setOnClickListener { renderState(st) }
            }
            chips.addView(c)
        }
        root.addView(chips)
        root.addView(duasBox)

        // – إنجازك
        root.addView(heading("إنجازك"))
        val streaks = StreakStore(this)
        val run = streaks.currentRun()
        // Taking the maximum shows the current run as the record as soon as it passes the stored
        // best.
        val recordVal = maxOf(streaks.best, run)
        root.addView(body("متتابع: $run يوم • أفضل رقم: $recordVal", 16f))
        // Picks the highest milestone reached: a run of 12 gives 7, 45 gives 30, and 5 gives 0,
        // which shows the hint instead.
        val milestone = if (run >= 30) 30 else if (run >= 7) 7 else 0
        if (milestone > 0) {
            root.addView(action("بطاقة «أكملت $milestone يومًا»") {
                // The card's Dikr is built on the fly with an id derived from the milestone, so
                // each milestone has its own id.
                val d = Dikr("achievement_$milestone", "achievement",
                    "أكملتُ $milestone يومًا مع بنفكّرك\nوما زلت أذكر الله",
                    "بنفكّرك", 1, null)
                ShareHelper.shareCardAsk(this, d)
            })
        } else {
            root.addView(body("لم يحن وقت بطاقة الإنجاز بعد — تظهر عند ٧ أيام متتابعة من قراءة المصحف.", 14f))
        }

        // – طلب الاسم في لوحة الشرف
        if (streaks.needsName()) {
            root.addView(body("أتممت ٧ أيام متتابعة. إن أردت ظهور اسمك في لوحة الشرف لكل المستخدمين، اكتبه هنا — الاسم فقط، بدون حساب ولا بيانات.", 14f))
            val field = EditText(this).apply {
                hint = "الاسم كما تحب أن يظهر"; textSize = 16f; setSingleLine(true)
            }
            root.addView(field)
            root.addView(action("أرسل اسمي") {
                // Validation happens locally before anything is stored or sent. nameProblem
                // returns a message to show, or null when the name is acceptable.
                val raw = field.text.toString().trim()
                val problem = StreakStore.nameProblem(raw)
                if (problem != null) {
                    Toast.makeText(this, problem, Toast.LENGTH_LONG).show()
                    return@action
                }
                // The name is stored before the network check, whatever that check returns.
                streaks.name = raw
                Thread {
                    // Any failure in checkName becomes null, which showNameResult reports as no
                    // connection. submit runs only when the name is free, and a failure there
                    // counts as false.
                    val check = runCatching { streaks.checkName(raw) }.getOrNull()
                    val done = (check != null && check.free) && runCatching { streaks.submit() }.getOrDefault(false)
                    // The Toast and recreate() in showNameResult touch the UI, so they go back to
                    // the main thread.
                    runOnUiThread { showNameResult(check, done) }
                }.start()
            })
        } else if (streaks.pendingReview) {
            root.addView(body("اسمك مستني موافقة، وهيظهر في لوحة الشرف أول ما تتم.", 14f))
        }

        // افتتح أول حالة فيها محتوى
        states.firstOrNull { st -> st.cats.any { repo.itemsIn(it).isNotEmpty() } }?.let { renderState(it) }
    }

    private fun showNameResult(check: StreakStore.Check?, accepted: Boolean) {
        // Case order matters. No check result means no connection. A taken name shows the returned
        // reason, or a default message when that reason is blank. Only after that does the submit
        // result decide between success and failure.
        val msg = when {
            check == null -> "لا يوجد اتصال بالإنترنت الآن. أعد المحاولة."
            !check.free -> check.reason.ifBlank { "هذا الاسم غير متاح، اختر اسمًا آخر." }
            accepted -> "تم. اسمك مستني موافقة، وهيظهر في لوحة الشرف بعدها."
            else -> "تعذّر إرسال الاسم الآن. أعد المحاولة."
        }
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        // أعد بناء الشاشة لإظهار حالة "مستني موافقة".
        recreate()
    }

    private fun duaText(t: String, size: Float) = TextView(this).apply {
        text = t; textSize = size; setTextColor(onSurface()); setLineSpacing(0f, 1.35f)
        setPadding(0, pad(6), 0, pad(4))
    }
    private fun refLine(r: String) = TextView(this).apply {
        textSize = 12f; setTextColor(muted()); setPadding(0, 0, 0, pad(8))
        // The text is filled by SourceLine.apply from r, not set here.
        SourceLine.apply(this, r)
    }

    private fun renderState(st: State) {
        // Returns without doing anything if build() has not created the box yet.
        val box = duasBox ?: return
        box.removeAllViews()
        // Items are concatenated in the order of the state's categories.
        val items = st.cats.flatMap { repo.itemsIn(it) }
        if (items.isEmpty()) { box.addView(body("لا توجد أدعية محمّلة لهذه الحالة.")); applyChosenFont(box); return }
        items.forEach { dua ->
            // بطاقة بحدّ مدوّر.
            val card = MaterialCardView(this).apply {
                radius = 18f * density
                cardElevation = 1f * density
                setContentPadding(pad(14), pad(12), pad(14), pad(12))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT).apply { bottomMargin = pad(10) }
            }
            val inner = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(duaText(dua.text, 17f))
                addView(refLine(dua.ref))
                // Qualified because inside LinearLayout.apply, this refers to the layout.
                addView(LinearLayout(this@CardsActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutDirection = View.LAYOUT_DIRECTION_RTL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(action("بطاقة") { ShareHelper.shareCardAsk(this@CardsActivity, dua) })
                    addView(action("نسخ") { copy(dua) })
                })
            }
            card.addView(inner)
            // Applied after the content is added, using the same 18 radius as the card.
            GradientCards.applyTexture(card, 18f)
            box.addView(card)
        }
        applyChosenFont(box)
    }

    private fun copy(d: Dikr) {
        // Any Throwable is swallowed, and no message is shown when copying fails.
        try {
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The clip holds the dua text and its reference on separate lines.
            cm.setPrimaryClip(ClipData.newPlainText("ذكر", d.text + "\n" + d.ref))
            Toast.makeText(this, "اتنسخ", Toast.LENGTH_SHORT).show()
        } catch (_: Throwable) {}
    }
}
