/*
 * The first-run permission steps that MainActivity walks: notifications first (Android 13 and
 * later), then location. Each step is asked once; the step is saved before its dialog opens, so
 * the calls that MainActivity makes from both permission results and from every resume never ask
 * twice, and no step is asked while the activity's request is open (Android would cancel it): its
 * result calls next again with answered. When the steps are through,
 * SettingsStore.permissionFlowDone ends the flow.
 */
package com.elmetia.app.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import com.elmetia.app.announce.AnnouncementWorker
import com.elmetia.app.data.SettingsStore
import java.lang.ref.WeakReference

object FirstRun {

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("first_run", Context.MODE_PRIVATE)

    /** The activity whose permission request is open, until its result calls [next]. */
    private var openIn: WeakReference<Activity>? = null

    /** Notes whether this start is a fresh install (installKind 1) or an update (2), and the
     *  version seen. */
    fun decide(activity: Activity) {
        val st = SettingsStore(activity)
        if (st.installKind == 0) st.installKind = if (st.lastSeenVersion == 0L) 1 else 2
        st.lastSeenVersion = AnnouncementWorker.versionCodeOf(activity).toLong()
    }

    /** Asks the next permission that is still missing, or ends the flow; [answered] comes from a
     *  request's result. */
    fun next(
        activity: Activity,
        notifLauncher: ActivityResultLauncher<String>,
        locLauncher: ActivityResultLauncher<Array<String>>,
        answered: Boolean = false,
    ) {
        if (answered) openIn = null
        if (openIn?.get() === activity) return
        val st = SettingsStore(activity)
        if (st.permissionFlowDone) return
        val p = prefs(activity)
        val step = p.getInt("step", 0)
        fun granted(perm: String) =
            ContextCompat.checkSelfPermission(activity, perm) == PackageManager.PERMISSION_GRANTED
        if (step < 1) {
            p.edit().putInt("step", 1).apply()
            if (Build.VERSION.SDK_INT >= 33 && !granted(Manifest.permission.POST_NOTIFICATIONS)) {
                openIn = WeakReference(activity)
                notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                return
            }
        }
        if (step < 2) {
            p.edit().putInt("step", 2).apply()
            if (!granted(Manifest.permission.ACCESS_FINE_LOCATION) && !granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                openIn = WeakReference(activity)
                locLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                return
            }
        }
        st.permissionFlowDone = true
    }
}
