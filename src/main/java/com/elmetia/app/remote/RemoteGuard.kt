/*
 * Counts launches that begin while newly applied remote content is still unconfirmed, and on the
 * second such launch switches remote content off and marks it killed. onStart belongs at the start
 * of each launch, and markHealthy once that launch is known to be sound.
 */
package com.elmetia.app.remote

import android.content.Context

/**
 * حارس تعطّل المحتوى البعيد:
 *
 *   • onStart: لو pendingApply=true حينها (= الإقلاع السابق لم يُعتمَد سليماً) ⇒ crashes++.
 *   • crashes≥2 ⇒ enabled=false و killed=true ثم فكّ pendingApply وتصفير العدّاد.
 *   • markHealthy: يُعلِّم الإقلاع الحالي سليماً.
 */
object RemoteGuard {

    fun onStart(ctx: Context) {
        val p = RemotePrefs(ctx)
        if (p.pendingApply) {
            p.crashes += 1
            // Two launches in a row without markHealthy raise crashes to 1 and then 2, which
            // triggers the shutdown.
            if (p.crashes >= 2) {
                p.enabled = false
                p.killed = true
                p.lastError = "تم إيقاف المحتوى البعيد تلقائيًا بعد تعطّل التطبيق"
                p.pendingApply = false
                p.crashes = 0
            }
        }
    }

    fun markHealthy(ctx: Context) {
        val p = RemotePrefs(ctx)
        p.pendingApply = false
        p.crashes = 0
    }
}
