package com.elmetia.app.ui

/**
 * يجعل النصّ سطراً واحداً: إن كانت الفواصل الناعمة بعدد المحارف الظاهرة تقريباً
 * تُحذف، وإلا تصير كل الفواصل مسافات.
 */
object ThreadText {
    private val SOFT_BREAKS = Regex("")
    private val ANY_BREAK = Regex("")
    private val SPACES = Regex("")
    private val INVISIBLE = Regex("")

    fun oneLine(raw: String): String {
        val s = INVISIBLE.replace(raw, "")
        val breaks = SOFT_BREAKS.findAll(s).count()
        val visible = s.count { !it.isWhitespace() }
        if (visible > 1 && breaks >= visible - 1) {
            return SPACES.replace(SOFT_BREAKS.replace(s, ""), " ").trim()
        }
        return SPACES.replace(ANY_BREAK.replace(s, " "), " ").trim()
    }
}
