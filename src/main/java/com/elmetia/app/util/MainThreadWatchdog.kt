/*
 * Detects main-thread stalls and logs them to a file in app storage. A main-thread runnable
 * refreshes a shared volatile heartbeat timestamp every half second. A daemon thread polls that
 * timestamp at the same rate and, once it stops changing for the threshold, writes the main
 * thread's stack. Only the first start call launches anything, and text reads back the tail of the
 * log.
 */
package com.elmetia.app.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object MainThreadWatchdog {

    const val FILE = "main_thread_stalls.txt"
    private const val THRESHOLD_MS = 2500L
    private const val BEAT_MS = 500L

    @Volatile var lastBeat: Long = 0L
    @Volatile private var started = false

    fun start(ctx: Context) {
        if (started) return
        started = true
        val app = ctx.applicationContext
        val main = Handler(Looper.getMainLooper())
        main.post(object : Runnable {
            override fun run() {
                lastBeat = System.currentTimeMillis()
                // The runnable reposts itself, so the heartbeat keeps advancing only while the
                // main looper is free to run it.
                try { main.postDelayed(this, BEAT_MS) } catch (_: Throwable) {}
            }
        })
        // Background thread: if the main-thread heartbeat stops changing for long enough, dump its stack.
        Thread({
            var lastSeenBeat = -1L
            var stallStartedAt = 0L
            var lastDumpAt = 0L
            while (true) {
                try { Thread.sleep(BEAT_MS) } catch (_: InterruptedException) { break }
                val b = lastBeat
                // Any change in the heartbeat resets the stall clock, so only consecutive
                // unchanged polls count toward a stall.
                if (b != lastSeenBeat) { lastSeenBeat = b; stallStartedAt = 0L; continue }
                if (stallStartedAt == 0L) stallStartedAt = System.currentTimeMillis()
                val now = System.currentTimeMillis()
                val waited = now - stallStartedAt
                // The stall clock starts at the first unchanged poll, so with a 2500 ms threshold
                // and 500 ms polls a dump comes about five polls later; further dumps wait more
                // than 20 seconds.
                if (waited >= THRESHOLD_MS && now - lastDumpAt > 20_000L) {
                    lastDumpAt = now
                    dump(app, waited)
                }
            }
        }, "main-thread-watchdog").apply { isDaemon = true }.start()
    }

    private fun dump(app: Context, blockedMs: Long) {
        try {
            val sb = StringBuilder()
            sb.append(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()))
                .append("  blocked ~").append(blockedMs).append("ms\n")
            Looper.getMainLooper().thread.stackTrace.take(25).forEach {
                sb.append("    at ").append(it.toString()).append('\n')
            }
            sb.append('\n')
            val f = File(app.filesDir, FILE)
            // The log is wiped once it passes 300,000 bytes, which bounds its size before each
            // append.
            if (f.length() > 300_000L) f.writeText("")
            f.appendText(sb.toString())
        } catch (_: Throwable) {}
    }

    fun text(ctx: Context): String? = try {
        val f = File(ctx.filesDir, FILE)
        if (f.exists() && f.length() > 0) f.readText().takeLast(6000) else null
    } catch (_: Throwable) { null }
}
