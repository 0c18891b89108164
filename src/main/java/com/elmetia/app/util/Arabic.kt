/*
 * Switches an app Context to Arabic with right-to-left layout, and converts Arabic-Indic digits in
 * text back to ASCII digits; both functions are stateless.
 */
package com.elmetia.app.util

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import java.util.Locale

/**
 * Forces Arabic (RTL) by wrapping the base Context's resources in an `ar`
 * configuration.
 */
object Arabic {

    fun wrap(base: Context): Context {
        val cfg = Configuration(base.resources.configuration)
        val arabic = Locale("ar")
        // This also changes the JVM-wide default locale, so Locale-dependent formatting elsewhere
        // in the process follows Arabic after this call.
        Locale.setDefault(arabic)
        cfg.setLocale(arabic)
        cfg.setLayoutDirection(arabic)
        // If the configuration context cannot be created, fall back to the
        // unwrapped base context so the app still opens.
        return try {
            ContextWrapper(base.createConfigurationContext(cfg))
        } catch (e: Throwable) {
            ContextWrapper(base)
        }
    }

    /** Map any Arabic-Indic digits ٠-٩ back to 0-9. */
    fun latinDigits(s: String): String {
        val ar = AR_INDIC
        val sb = StringBuilder(s.length)
        for (ch in s) {
            val idx = ar.indexOf(ch)
            // The position in AR_INDIC is the digit value, so '٣' at index 3 becomes '0' + 3 =
            // '3'; any other character is copied unchanged.
            sb.append(if (idx >= 0) ('0' + idx) else ch)
        }
        return sb.toString()
    }

    private val AR_INDIC = charArrayOf('٠', '١', '٢', '٣', '٤', '٥', '٦', '٧', '٨', '٩')
}
