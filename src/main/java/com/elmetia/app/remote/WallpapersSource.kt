/*
 * The wallpaper index that the gallery, the preview and the chat background read: the one that
 * RemoteContent published from the installed wallpapers pack, loading the installed packs first
 * when nothing has been published yet. Null while no valid wallpapers pack is installed.
 */
package com.elmetia.app.remote

import android.content.Context

object WallpapersSource {
    fun index(ctx: Context): RemoteValidators.WallpaperIndex? =
        RemoteContent.wallpapers ?: run { RemoteContent.load(ctx.applicationContext); RemoteContent.wallpapers }
}
