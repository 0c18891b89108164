/*
 * Builds the app's list of dhikr categories and items by merging a bundled asset file, bundled
 * packs and remote content, then filtering by the effective gender unless the owner has full
 * activation. The asset parse runs once through a lazy pair. Gender, owner status and remote
 * content are read again on every access to categories or items, so results follow setting changes
 * without a reload. Lookups and both searches work over the filtered items list.
 */
package com.elmetia.app.data

import android.content.Context
import com.elmetia.app.remote.RemoteAdhkar
import com.elmetia.app.remote.RemoteContent
import org.json.JSONObject

class ContentRepository(private val context: Context) {

    /**
     * Parsed only on first use. A missing or malformed adhkar.json throws from here, while pack
     * failures are caught inside parse.
     */
    private val parsed: Pair<List<Category>, List<Dikr>> by lazy { parse() }

    /**
     * A getter, so every filter call sees the current setting.
     */
    private val gender get() = SettingsStore.effectiveGender(context)

    // المالك يرى كل المحتوى بلا قيود قسمية — وإلا يُفلتر كالعادة.
    private val ownerAll get() = runCatching { Activation.has(context, "all") }.getOrDefault(false)

    val categories: List<Category>
        get() {
            // Remote categories are appended after the bundled ones and pass the same gate inside
            // remoteCategories.
            val base = parsed.first.filter { ownerAll || visibleFor(gender, it.id) } + remoteCategories()
            // الترتيب عن بُعد إن وُجد.
            val ord = runCatching { RemoteContent.config }.getOrNull()?.adhkarOrder
            // With no remote order, the bundled-then-remote order is kept.
            if (ord.isNullOrEmpty()) return base
            // A repeated id keeps its last position. Unlisted ids rank ord.size+1000, and stable
            // sorting keeps their relative order: with order [b, a], b ranks 0, a ranks 1 and an
            // unlisted c ranks 1002, giving b, a, c.
            val idx = HashMap<String, Int>(ord.size); ord.forEachIndexed { i, id -> idx[id] = i }
            // ترتيبٌ مستقر: العناصر غير المذكورة تأتي بعد المذكورة.
            return base.withIndex().sortedBy { (i, c) -> idx[c.id] ?: (ord.size + 1000) }.map { it.value }
        }

    /**
     * Bundled items use the same gender gate as categories; remote items follow the rules in
     * remoteItems.
     */
    val items: List<Dikr>
        get() = parsed.second.filter { ownerAll || visibleFor(gender, it.catId) } + remoteItems()

    // تصنيفات الأذكار عن بُعد تُضاف فوق المدمجة ما لم تتكرر؛ نفس بوابة القسم (visibleFor).
    private fun remoteCategories(): List<Category> = runCatching {
        // Remote categories whose id matches a bundled or pack category are dropped, so local
        // titles win.
        val existing = parsed.first.map { it.id }.toHashSet()
        RemoteContent.adhkarCats
            .filter { (ownerAll || visibleFor(gender, it.id)) && it.id !in existing }
            .map { Category(it.id, it.title, it.note) }
    }.getOrDefault(emptyList())

    // الأذكار المجموعة عن بُعد تُضم فوق المدمجة؛ وعناصر cat="general" لا
    // تحمل حديثًا نبويًا فتُوسم لتظهر بوسمٍ دعائيٍّ لا كحديثٍ نبويٍّ.
    private fun remoteItems(): List<Dikr> = runCatching {
        // Only remote category ids are accepted, so a remote non-general item naming a bundled
        // category is left out. Any error while reading remote content yields an empty list.
        val catIds = RemoteContent.adhkarCats.map { it.id }.toHashSet()
        RemoteContent.adhkar
            .filter {
                it.cat == "general" || (it.cat in catIds && (ownerAll || visibleFor(gender, it.cat)))
            }
            .map {
                // General items skip the gender gate and get the label prepended to their ref.
                if (it.cat == "general") {
                    Dikr(it.id, "general", it.text, GENERAL_LABEL + it.ref, it.count, null)
                } else {
                    Dikr(it.id, it.cat, it.text, it.ref, it.count, null)
                }
            }
    }.getOrDefault(emptyList())

    /**
     * These rescan the filtered lists on each call, so hidden categories and items cannot be found
     * by id.
     */
    fun category(id: String) = categories.firstOrNull { it.id == id }
    fun itemsIn(catId: String) = items.filter { it.catId == catId }
    fun item(id: String) = items.firstOrNull { it.id == id }

    /** بحث بالكلام: يُرجع الأذكار التي تحوي 60٪ فأكثر من كلمات العبارة بعد التقريب
     *  العربي وإزالة البادئات (و/ف/ب/ال). */
    fun searchSpoken(query: String): List<Dikr> {
        fun norm(s: String) = normalize(s)
        // Each prefix is stripped at most once, in a fixed order, so a word starting with و then
        // ال loses both. Words shorter than two letters after stripping are dropped.
        val words = norm(query).split(Regex("\\s+"))
            .map { it.trim().removePrefix("و").removePrefix("ف").removePrefix("ب").removePrefix("ال") }
            .filter { it.length >= 2 }.distinct()
        if (words.isEmpty()) return emptyList()
        // Integer math: 3 words need max(1, 1)=1 hit, 5 words need 3, and 10 need 6.
        val need = maxOf(1, words.size * 6 / 10)
        return items.mapNotNull { d ->
            val t = norm(d.text)
            // This is a substring test, so a word also hits inside longer words. Results are
            // sorted by hit count, highest first, and ties keep item order.
            val hit = words.count { t.contains(it) }
            if (hit >= need) hit to d else null
        }.sortedByDescending { it.first }.map { it.second }
    }

    fun search(query: String): List<Dikr> {
        val trimmed = query.trim()
        // Blank queries return nothing rather than every item.
        if (trimmed.isEmpty()) return emptyList()
        val q = normalize(trimmed)
        // Both sides are normalized, so hamza and diacritic variants match in either the text or
        // the reference.
        return items.filter { normalize(it.text).contains(q) || normalize(it.ref).contains(q) }
    }

    private fun parse(): Pair<List<Category>, List<Dikr>> {
        val root = JSONObject(
            context.assets.open("adhkar.json").bufferedReader().use { it.readText() }
        )
        val cats = mutableListOf<Category>()
        val catArr = root.getJSONArray("categories")
        for (i in 0 until catArr.length()) {
            val c = catArr.getJSONObject(i)
            // The description is optional and becomes an empty string when absent.
            cats.add(Category(c.getString("id"), c.getString("title"), c.optString("desc")))
        }
        val list = mutableListOf<Dikr>()
        val arr = root.getJSONArray("items")
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            list.add(
                Dikr(
                    id = o.getString("id"),
                    catId = o.getString("cat"),
                    text = o.getString("text"),
                    ref = o.getString("ref"),
                    count = o.optInt("count", 1),
                    note = if (o.has("note")) o.getString("note") else null
                )
            )
        }
        // تصنيفات وأذكار من حزم assets/adhkar_packs/*.json المُدمجة مع التطبيق.
        runCatching {
            // Sorted names give a fixed merge order: an earlier pack's id wins over later
            // duplicates, and adhkar.json entries win over all packs.
            val files = context.assets.list("adhkar_packs").orEmpty().sorted()
            for (fn in files) {
                if (!fn.endsWith(".json")) continue
                val text = context.assets.open("adhkar_packs/$fn").bufferedReader().use { it.readText() }
                // Packs that fail validation with these limits are skipped. An exception stops the
                // remaining packs but keeps the entries already added.
                val pack = RemoteAdhkar.validate(text, 400, 40) ?: continue
                for (c in pack.cats) if (cats.none { it.id == c.id }) cats.add(Category(c.id, c.title, c.note))
                for (item in pack.items) if (list.none { it.id == item.id }) {
                    list.add(Dikr(item.id, item.cat, item.text, item.ref, item.count, null, item.meaning, item.whenTo, item.virtue))
                }
            }
        }
        return Pair(cats, list)
    }

    companion object {
        // وسمٌ لأذكار cat="general": دعاءٌ عام لا حديثٌ نبوي.
        const val GENERAL_LABEL = "دعاء عام، ليس حديثًا نبويًا • "
        const val WOMEN_PREFIX = "women_"
        /**
         * Only categories with the women prefix are gated, and they show only when gender is
         * female.
         */
        fun visibleFor(gender: String, catId: String) =
            !catId.startsWith(WOMEN_PREFIX) || gender == "female"

        /** توحيد الهمزات والألف المقصورة والتاء المربوطة وإزالة التشكيل للبحث. */
        fun normalize(s: String): String {
            val sb = StringBuilder(s.length)
            // Characters in U+064B..U+065F are dropped, so vowel marks never affect matching and
            // the result may be shorter than the input.
            for (ch in s) when (ch) {
                'أ', 'إ', 'آ', 'ٱ' -> sb.append('ا')
                'ة' -> sb.append('ه')
                'ى' -> sb.append('ي')
                'ئ' -> sb.append('ي')
                'ؤ' -> sb.append('و')
                in '\u064B'..'\u065F' -> {}
                else -> sb.append(ch)
            }
            return sb.toString()
        }
    }
}
