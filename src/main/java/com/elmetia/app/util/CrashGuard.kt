/*
 * Records crash reports to one private file and uses a shared-preferences flag to track whether
 * the last launch got through startup. The expected order is markStart early in a launch and
 * startupCompleted once startup succeeds. A crash or a recordCaught call in between leaves the
 * flag set alongside a report, which crashedLastLaunch then detects on the next launch. The
 * uncaught handler overwrites the report, while recordCaught keeps an existing one; lastTrace,
 * shareIntent and clear read or discard it.
 */
package com.elmetia.app.util

import android.content.Context
import android.content.Intent
import android.os.Build
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Minimal crash capture without any third-party SDK. Installs a
 * process-wide uncaught-exception handler that writes the stack trace to a
 * private file, then lets the previous default handler run (or kills the
 * process if there is none). The saved report can later be shared via
 * [shareIntent].
 *
 * Caught startup failures can be persisted the same way via [recordCaught].
 * [markStart]/[startupCompleted] maintain a flag telling whether the last
 * launch finished starting up.
 */
object CrashGuard {

    private const val FILE = "last_crash.txt"
    private const val PREFS = "crash_guard"
    private const val KEY_CRASHED = "crashed_at_launch"

    /**
     * Marked volatile so that a later install call on another thread sees an earlier one.
     */
    @Volatile
    private var installed = false

    fun install(context: Context) {
        // Returning early on repeat calls keeps the handler from being installed over itself,
        // where it would find itself as previous and write the report twice.
        if (installed) return
        installed = true
        // The application context is captured because the handler outlives whatever component
        // passed the context in.
        val appCtx = context.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val sw = StringWriter()
                throwable.printStackTrace(PrintWriter(sw))
                val report = buildString {
                    append("device=").append(Build.MANUFACTURER)
                        .append(' ').append(Build.MODEL).append('\n')
                    append("sdk=").append(Build.VERSION.SDK_INT).append('\n')
                    append(sw.toString())
                }
                // MODE_PRIVATE replaces any earlier file, so a successful write here overwrites a
                // report left by recordCaught.
                appCtx.openFileOutput(FILE, Context.MODE_PRIVATE).use {
                    it.write(report.toByteArray(Charsets.UTF_8))
                }
            } catch (_: Throwable) {
                // Never let reporting break the crash path.
            }
            // Handing off to the previous handler keeps the platform's normal crash handling; if
            // there is none, the process is killed rather than left running after the failure.
            if (previous != null) previous.uncaughtException(thread, throwable)
            else android.os.Process.killProcess(android.os.Process.myPid())
        }
    }

    /**
     * Marks this launch as "started". commit() (not apply) so the flag is
     * written synchronously.
     */
    fun markStart(context: Context) {
        try {
            context.applicationContext
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_CRASHED, true).commit()
        } catch (_: Throwable) { }
    }

    /**
     * This launch survived startup, so clear the flag and any stale report.
     */
    fun startupCompleted(context: Context) {
        val appCtx = context.applicationContext
        appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_CRASHED, false).commit()
        // The report is removed along with the flag, so neither crashedLastLaunch nor shareIntent
        // will see it afterwards.
        try { appCtx.deleteFile(FILE) } catch (_: Throwable) { }
    }

    /**
     * True only if the previous launch never reached [startupCompleted] AND
     * left a readable trace.
     */
    fun crashedLastLaunch(context: Context): Boolean {
        val flagged = try {
            context.applicationContext
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_CRASHED, false)
        } catch (_: Throwable) { false }
        // Both are needed. A set flag with no file, such as a launch stopped before
        // startupCompleted without throwing, yields false, and so does a file whose flag was
        // cleared.
        return flagged && lastTrace(context) != null
    }

    /**
     * Persist a caught failure (same file + format as [install]'s uncaught
     * handler, prefixed with [tag]) and leave the crash flag set.
     */
    fun recordCaught(context: Context, tag: String, e: Throwable) {
        try {
            val appCtx = context.applicationContext
            // First failure wins: keep the existing report if there is one.
            if (lastTrace(appCtx) != null) return
            val sw = StringWriter()
            e.printStackTrace(PrintWriter(sw))
            val report = buildString {
                append("caught=").append(tag).append('\n')
                append("device=").append(Build.MANUFACTURER)
                    .append(' ').append(Build.MODEL).append('\n')
                append("sdk=").append(Build.VERSION.SDK_INT).append('\n')
                append(sw.toString())
            }
            appCtx.openFileOutput(FILE, Context.MODE_PRIVATE).use {
                it.write(report.toByteArray(Charsets.UTF_8))
            }
            // Setting the flag here makes a caught failure count as a crashed launch even if
            // markStart was never called.
            appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_CRASHED, true).commit()
        } catch (_: Throwable) {
            // Never let reporting break the startup path.
        }
    }

    /**
     * Any read failure, including a file already removed by clear or startupCompleted, returns
     * null instead of throwing.
     */
    fun lastTrace(context: Context): String? = try {
        context.applicationContext.openFileInput(FILE)
            .bufferedReader().use { it.readText() }
    } catch (_: Throwable) {
        null
    }

    fun clear(context: Context) {
        val appCtx = context.applicationContext
        appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_CRASHED, false).commit()
        try {
            appCtx.deleteFile(FILE)
        } catch (_: Throwable) { }
    }

    /** An ACTION_SEND intent carrying the last trace, or null if none. */
    fun shareIntent(context: Context): Intent? {
        val trace = lastTrace(context) ?: return null
        return Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "Elmetia crash report")
            putExtra(Intent.EXTRA_TEXT, trace)
        }
    }
}
