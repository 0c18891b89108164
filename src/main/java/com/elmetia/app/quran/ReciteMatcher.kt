/*
 * Aligns recognized words against the expected ayah words and labels each expected word as
 * matched, skipped, wrongly recited or still pending. feed recomputes states and heard from the
 * whole transcript on every call, so it can be given the growing list from the recognizer each
 * time. finish then turns any leftover pending words into skipped. Both sides are normalized with
 * norm and compared with same, which strips leading connectors and the article and allows one edit
 * on longer words. Two pointers walk the lists with a bounded look-ahead, and the counters and
 * position are computed from states on every read.
 */
package com.elmetia.app.quran

import kotlin.math.min

/**
 * Follows the user along the target ayah word-by-word, and detects where it diverges.
 *
 * We normalize both the expected text and the recognized words, then walk a pointer through
 * the ayah. For each recognized word we look a short window ahead for a match, which lets us
 * distinguish:
 *
 *  - a plain skip (jumped a few words whose recitation we missed) → mark those words [State.SKIPPED]
 *  - a different word recited in its place → mark that word [State.WRONG]
 *  - a match → mark [State.OK]
 *
 * Because speech recognition is not 100% accurate, "skipped" and "wrong" are *hints*, not
 * certainties.
 */
class ReciteMatcher(private val expected: List<String>) {

    enum class State { PENDING, OK, SKIPPED, WRONG }

    /**
     * One entry per expected word, rewritten by every feed call; position and the counters read
     * it.
     */
    val states = MutableList(expected.size) { State.PENDING }
    /**
     * Filled only for words marked WRONG, and cleared at the start of each feed.
     */
    val heard = mutableMapOf<Int, String>()       // expected index -> what was recited there
    private val expectedNorm = expected.map { norm(it) }

    val total: Int get() = expected.size
    val correct get() = states.count { it == State.OK }
    val skipped get() = states.count { it == State.SKIPPED }
    val wrong get() = states.count { it == State.WRONG }
    val flagged get() = skipped + wrong

    /** Index of the next ayah word the user hasn't reached yet (-1 if done). */
    val position: Int get() { states.forEachIndexed { i, s -> if (s == State.PENDING) return i }; return -1 }

    /** Feed the (recomputed-from-scratch) list of words heard so far, in order. */
    fun feed(heardWords: List<String>) {
        // Recompute deterministically each time over the whole accumulated transcript.
        for (i in states.indices) states[i] = State.PENDING
        heard.clear()

        // Words that normalize to nothing, such as pure punctuation or Latin text, are dropped
        // before alignment.
        val r = heardWords.map { norm(it) }.filter { it.isNotEmpty() }
        val kept = heardWords.filter { norm(it).isNotEmpty() }
        // With no usable words, every state stays PENDING.
        if (r.isEmpty() || expectedNorm.isEmpty()) return

        var ri = 0
        var ei = 0
        // The loop ends when either side runs out. Expected words after the last one reached stay
        // PENDING until finish.
        while (ei < expectedNorm.size && ri < r.size) {
            when {
                same(r[ri], expectedNorm[ei]) -> { states[ei] = State.OK; ei++; ri++ }
                else -> {
                    // Example: expected [a b c d], heard [a d]. At b the look-ahead covers indices
                    // 1..3 and finds d at 3, so b and c become SKIPPED and the walk resumes at d.
                    val skip = findAhead(r, ri, expectedNorm, ei, MAX_SKIP)
                    when {
                        // Plain omission: skip ahead in the ayah, keep ri (still unmatched).
                        skip > ei -> { for (k in ei until skip) states[k] = State.SKIPPED; ei = skip }
                        // A different word was recited where an expected one was missing.
                        ri + 1 >= r.size || findAhead(r, ri + 1, expectedNorm, ei, 0) < 0 -> {
                            states[ei] = State.WRONG
                            // Stores the recognized word as given, falling back to its normalized
                            // form.
                            heard[ei] = kept.getOrNull(ri) ?: r[ri]
                            ei++; ri++
                        }
                        // An extra word: the next heard word matches here, so drop this one.
                        else -> { ri++ }
                    }
                }
            }
        }
    }

    /** The recitation finished: anything still pending was skipped. */
    fun finish() { for (i in states.indices) if (states[i] == State.PENDING) states[i] = State.SKIPPED }

    /** Look up to [window] expected-entries ahead of [ei] for a word matching r[ri]. Returns idx or -1. */
    private fun findAhead(r: List<String>, ri: Int, e: List<String>, ei: Int, window: Int): Int {
        if (ri >= r.size) return -1
        // The window is clamped to the last expected index; a window of 0 tests only e[ei].
        val end = min(e.size - 1, ei + window)
        for (k in ei..end) if (same(r[ri], e[k])) return k
        return -1
    }

    /**
     * Conservative word equality. Compares the words with leading connectors and the article
     * ال stripped, and tolerates one edit on long enough words.
     */
    private fun same(a: String, b: String): Boolean {
        if (a == b) return true
        val sa = stripAffixes(a); val sb = stripAffixes(b)
        // A word that is reduced to nothing by stripping never matches.
        if (sa.isEmpty() || sb.isEmpty()) return false
        if (sa == sb) return true

        // Medium-length Quran words often lose one letter or add one in ASR. Accept that only
        // when the word skeleton is long enough to avoid matching short common words.
        return min(sa.length, sb.length) >= MIN_FUZZY_LEN &&
            kotlin.math.abs(sa.length - sb.length) <= 1 &&
            editDistanceAtMostOne(sa, sb)
    }

    companion object {
        private const val MAX_SKIP = 3   // tolerate up to 3 unrecited words between matches
        /**
         * Stripped words shorter than this must match exactly.
         */
        private const val MIN_FUZZY_LEN = 5

        private val DIACRITICS = Regex("[\\u064B-\\u065F\\u0670\\u06D6-\\u06ED\\u0640]") // tashkeel, tatweel
        private val NON_ARABIC = Regex("[^\\u0621-\\u064A ]")

        /** Normalize a transcript word for alignment. */
        fun norm(raw: String): String {
            var s = raw.replace(DIACRITICS, "")
            s = s.replace(Regex("[\\u0623\\u0625\\u0622\\u0671]"), "\u0627") // alef variants → ا
            s = s.replace(Regex("\\u0649"), "\u064a")                       // ى → ي
            s = s.replace(Regex("\\u0629"), "\u0647")                       // ة → ه
            s = s.replace(Regex("\\u0624"), "\u0648")                       // ؤ → و
            s = s.replace(Regex("\\u0626"), "\u064a")                       // ئ → ي
            // Anything outside the basic Arabic letters becomes a space, and runs of spaces are
            // then collapsed and trimmed, so a token can normalize to an empty string.
            s = s.replace(NON_ARABIC, " ")
            return s.replace(Regex("\\s+"), " ").trim()
        }

        /** Strip leading attached connectors (و ف ب) and the article ال when present. */
        private fun stripAffixes(word: String): String {
            var w = word
            // Only words longer than three letters are stripped, so a short word is never cut down
            // further. Both checks run in turn, so a connector followed by the article loses both.
            if (w.length > 3 && (w.startsWith("و") || w.startsWith("ف") || w.startsWith("ب"))) w = w.substring(1)
            if (w.length > 3 && w.startsWith("ال")) w = w.substring(2)
            return w
        }

        /**
         * Requires the lengths to differ by at most one. It skips the common prefix, then compares
         * the rest after dropping one character from the longer string, or from both when the
         * lengths are equal. Example: abcde vs abxde stops at index 2 and compares de with de.
         */
        fun editDistanceAtMostOne(a: String, b: String): Boolean {
            if (a == b) return true
            val ai = a.length
            val bi = b.length
            if (kotlin.math.abs(ai - bi) > 1) return false

            var i = 0
            while (i < min(ai, bi) && a[i] == b[i]) i++

            return when {
                ai == bi -> a.substring(i + 1) == b.substring(i + 1)
                ai > bi -> a.substring(i + 1) == b.substring(i)
                else -> a.substring(i) == b.substring(i + 1)
            }
        }
    }
}
