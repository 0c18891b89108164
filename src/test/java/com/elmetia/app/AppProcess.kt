package com.elmetia.app

import android.content.ContentProvider
import android.content.Context
import android.content.pm.PackageManager
import androidx.startup.AppInitializer
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric

/**
 * The host's part as the app's process starts, which Robolectric leaves out: Android creates the
 * manifest's content providers before any activity, and androidx.startup's provider initialises
 * WorkManager. Robolectric keeps a library's singletons from one test to the next in its sandbox,
 * so the ones those providers set up are first cleared, as a new process has them.
 */
object AppProcess {
    fun start() {
        for ((cls, field) in listOf(AppInitializer::class.java to "sInstance",
                WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance"))
            cls.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val flags = PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA
        for (p in ctx.packageManager.getPackageInfo(ctx.packageName, flags).providers.orEmpty()) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(p.name) as Class<ContentProvider>).create(p)
        }
    }
}
