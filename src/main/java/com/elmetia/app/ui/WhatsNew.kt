/*
 * Shows the "what's new" dialog once per installed version. A fresh install (FirstRun.decide set
 * installKind to 1) only records the version, so the dialog is for updates.
 */
package com.elmetia.app.ui

import android.app.Activity
import com.elmetia.app.announce.AnnouncementWorker
import com.elmetia.app.data.SettingsStore
import com.google.android.material.dialog.MaterialAlertDialogBuilder

object WhatsNew {
    fun maybeShow(activity: Activity) {
        val st = SettingsStore(activity)
        val version = AnnouncementWorker.versionCodeOf(activity)
        if (st.whatsNewSeen >= version) return
        st.whatsNewSeen = version
        if (st.installKind == 1) return
        val name = runCatching { activity.packageManager.getPackageInfo(activity.packageName, 0).versionName }.getOrNull() ?: ""
        MaterialAlertDialogBuilder(activity)
            .setTitle("جديد في الإصدار $name")
            .setMessage("تحسينات وإصلاحات في هذا الإصدار.")
            .setPositiveButton("حسنًا", null)
            .show()
    }
}
