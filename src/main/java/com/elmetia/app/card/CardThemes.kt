/*
 * Holds the fixed set of card styles and turns a style key into one. Each CardTheme carries a key,
 * a display label, the two ends of the background gradient, text and accent colours, and a pill
 * value. byKey searches the built-in bank in all first, then RemoteContent.allColours, then the
 * private legacy list, so a key present in more than one list resolves to the earliest. byKey
 * never returns null: a key matched nowhere falls back to legacy[0]. NameColors samples a theme's
 * bgStart and bgEnd and falls back to its text colour, so every entry in these lists needs all of
 * them set.
 */
package com.elmetia.app.card

/**
 * The card style bank: the built-in themes, plus the older named palettes that
 * are still resolvable by key.
 */
object CardThemes {
    /**
     * The colours here are already-packed Int values, the same form that
     * android.graphics.Color.rgb produces for the legacy list and that NameColors reads back with
     * Color.red, green and blue. Every built-in entry uses patternAlpha = 18, while the legacy entries
     * range from 16 to 26. Keys must stay unique within this list, because byKey takes the first
     * match. Today none of these keys equals a legacy key. A built-in key that repeated a remote
     * or legacy key would make that entry unreachable through byKey.
     */
    val all: List<CardTheme> = listOf(
        CardTheme("g1", "خضراء ١", bgStart = -919309, bgEnd = -3151912, text = -16040658, accent = -6394610, patternAlpha = 18),
        CardTheme("g2", "خضراء ٢", bgStart = -1641760, bgEnd = -4203086, text = -14796270, accent = -7710208, patternAlpha = 18),
        CardTheme("g3", "خضراء ٣", bgStart = -15844562, bgEnd = -15444161, text = -790568, accent = -1917366, patternAlpha = 18),
        CardTheme("g4", "خضراء ٤", bgStart = -2232343, bgEnd = -5647417, text = -16304852, accent = -8761811, patternAlpha = 18),
        CardTheme("b1", "زرقاء ١", bgStart = -1379589, bgEnd = -3810574, text = -15586998, accent = -7710208, patternAlpha = 18),
        CardTheme("b2", "زرقاء ٢", bgStart = -15324854, bgEnd = -14534549, text = -1183241, accent = -1917366, patternAlpha = 18),
        CardTheme("b3", "زرقاء ٣", bgStart = -1837833, bgEnd = -5055002, text = -16108480, accent = -6141126, patternAlpha = 18),
        CardTheme("b4", "زرقاء ٤", bgStart = -16048333, bgEnd = -15451044, text = -1379078, accent = -7352080, patternAlpha = 18),
        CardTheme("w1", "دافئة ١", bgStart = -264728, bgEnd = -1518155, text = -12701924, accent = -5024738, patternAlpha = 18),
        CardTheme("w2", "دافئة ٢", bgStart = -267814, bgEnd = -866654, text = -11918576, accent = -8770030, patternAlpha = 18),
        CardTheme("w3", "دافئة ٣", bgStart = -2868, bgEnd = -861558, text = -12964347, accent = -7714048, patternAlpha = 18),
        CardTheme("w4", "دافئة ٤", bgStart = -12901612, bgEnd = -10733023, text = -596017, accent = -1525664, patternAlpha = 18),
        CardTheme("p1", "بنفسجية ١", bgStart = -791302, bgEnd = -2307088, text = -13754562, accent = -7456150, patternAlpha = 18),
        CardTheme("p2", "بنفسجية ٢", bgStart = -202257, bgEnd = -868399, text = -11922128, accent = -7724464, patternAlpha = 18),
        CardTheme("p3", "بنفسجية ٣", bgStart = -13952187, bgEnd = -12111761, text = -922885, accent = -999328, patternAlpha = 18),
        CardTheme("p4", "بنفسجية ٤", bgStart = -530184, bgEnd = -1850390, text = -12969147, accent = -8766838, patternAlpha = 18),
        CardTheme("n1", "محايدة ١", bgStart = -1, bgEnd = -2498845, text = -14735053, accent = -7705285, patternAlpha = 18),
        CardTheme("n2", "محايدة ٢", bgStart = -723724, bgEnd = -3158065, text = -14671840, accent = -9744611, patternAlpha = 18),
        CardTheme("n3", "محايدة ٣", bgStart = -328969, bgEnd = -1645866, text = -13948117, accent = -8758758, patternAlpha = 18),
        CardTheme("n4", "محايدة ٤", bgStart = -14735053, bgEnd = -12694439, text = -657414, accent = -2047888, patternAlpha = 18),
        CardTheme("t1", "فيروزية", bgStart = -1640459, bgEnd = -4856867, text = -16368838, accent = -7710208, patternAlpha = 18),
        CardTheme("t2", "فيروزية داكنة", bgStart = -16304582, bgEnd = -15836580, text = -1509388, accent = -867733, patternAlpha = 18),
        CardTheme("y1", "ذهبية", bgStart = -1823, bgEnd = -663132, text = -12898549, accent = -7710208, patternAlpha = 18),
        CardTheme("o1", "زيتونية", bgStart = -1117728, bgEnd = -3287128, text = -13945584, accent = -8761811, patternAlpha = 18),
        CardTheme("r1", "عنابية", bgStart = -11923676, bgEnd = -8774082, text = -266774, accent = -999296, patternAlpha = 18),
        CardTheme("s1", "رمادية مزرقة", bgStart = -1446157, bgEnd = -3944485, text = -14997709, accent = -7710208, patternAlpha = 18),
        CardTheme("k1", "سوداء", bgStart = -15987698, bgEnd = -14013904, text = -855308, accent = -1917366, patternAlpha = 18),
        CardTheme("b5", "كحلية عميقة", bgStart = -16115149, bgEnd = -15189918, text = -1379846, accent = -1917366, patternAlpha = 18),
        CardTheme("w5", "وردية رملية", bgStart = -135706, bgEnd = -734792, text = -11919598, accent = -7718370, patternAlpha = 18),
        CardTheme("g5", "أخضر ليلي", bgStart = -16111074, bgEnd = -15511238, text = -1378578, accent = -6496080, patternAlpha = 18)
    )

    // Older named palettes, still resolvable by key; the first one is the
    // fallback for unknown keys.
    private val legacy: List<CardTheme> = listOf(
        CardTheme("night", "ليلي", bgStart = android.graphics.Color.rgb(15, 32, 39), bgEnd = android.graphics.Color.rgb(44, 83, 100), text = android.graphics.Color.rgb(245, 240, 224), accent = android.graphics.Color.rgb(212, 175, 55), patternAlpha = 22),
        CardTheme("green", "أخضر", bgStart = android.graphics.Color.rgb(11, 61, 46), bgEnd = android.graphics.Color.rgb(20, 83, 45), text = android.graphics.Color.rgb(247, 243, 227), accent = android.graphics.Color.rgb(224, 190, 106), patternAlpha = 20),
        CardTheme("sand", "رملي", bgStart = android.graphics.Color.rgb(138, 106, 62), bgEnd = android.graphics.Color.rgb(95, 70, 38), text = android.graphics.Color.rgb(252, 246, 230), accent = android.graphics.Color.rgb(255, 220, 150), patternAlpha = 26),
        CardTheme("paper", "ورقي", bgStart = android.graphics.Color.rgb(250, 243, 224), bgEnd = android.graphics.Color.rgb(240, 228, 200), text = android.graphics.Color.rgb(28, 68, 54), accent = android.graphics.Color.rgb(15, 90, 70), patternAlpha = 16),
        CardTheme("sky", "سماوي", bgStart = android.graphics.Color.rgb(13, 59, 102), bgEnd = android.graphics.Color.rgb(38, 113, 163), text = android.graphics.Color.rgb(240, 247, 252), accent = android.graphics.Color.rgb(255, 209, 102), patternAlpha = 20),
        CardTheme("gray", "رمادي", bgStart = android.graphics.Color.rgb(35, 39, 45), bgEnd = android.graphics.Color.rgb(84, 92, 102), text = android.graphics.Color.rgb(238, 238, 240), accent = android.graphics.Color.rgb(198, 200, 206), patternAlpha = 20),
        CardTheme("navy", "كحلي", bgStart = android.graphics.Color.rgb(8, 24, 48), bgEnd = android.graphics.Color.rgb(18, 48, 88), text = android.graphics.Color.rgb(238, 242, 248), accent = android.graphics.Color.rgb(212, 175, 55), patternAlpha = 20),
        CardTheme("burgundy", "عنابي", bgStart = android.graphics.Color.rgb(66, 12, 30), bgEnd = android.graphics.Color.rgb(110, 26, 50), text = android.graphics.Color.rgb(248, 236, 232), accent = android.graphics.Color.rgb(230, 180, 120), patternAlpha = 20),
        CardTheme("olive", "زيتوني", bgStart = android.graphics.Color.rgb(40, 52, 30), bgEnd = android.graphics.Color.rgb(68, 86, 52), text = android.graphics.Color.rgb(244, 242, 230), accent = android.graphics.Color.rgb(214, 188, 110), patternAlpha = 20),
        CardTheme("purple", "بنفسجي", bgStart = android.graphics.Color.rgb(42, 26, 64), bgEnd = android.graphics.Color.rgb(72, 46, 102), text = android.graphics.Color.rgb(244, 238, 250), accent = android.graphics.Color.rgb(214, 180, 250), patternAlpha = 20),
        CardTheme("teal", "فيروزي", bgStart = android.graphics.Color.rgb(8, 70, 70), bgEnd = android.graphics.Color.rgb(14, 108, 102), text = android.graphics.Color.rgb(238, 250, 247), accent = android.graphics.Color.rgb(255, 214, 120), patternAlpha = 20),
        CardTheme("brown", "بني", bgStart = android.graphics.Color.rgb(56, 36, 24), bgEnd = android.graphics.Color.rgb(94, 62, 40), text = android.graphics.Color.rgb(248, 240, 228), accent = android.graphics.Color.rgb(228, 188, 128), patternAlpha = 20),
        CardTheme("black", "أسود", bgStart = android.graphics.Color.rgb(10, 10, 12), bgEnd = android.graphics.Color.rgb(38, 38, 44), text = android.graphics.Color.rgb(240, 240, 242), accent = android.graphics.Color.rgb(212, 175, 55), patternAlpha = 20)
    )

    /**
     * Looks a theme up by key: the built-in bank first, then the remote
     * colours, then the legacy palettes; unknown keys get the first legacy one.
     */
    fun byKey(key: String): CardTheme = all.firstOrNull { it.key == key }
        ?: com.elmetia.app.remote.RemoteContent.allColours.firstOrNull { it.key == key }
        ?: legacy.firstOrNull { it.key == key } ?: legacy[0]
}
