/*
 * Renders one activity under Robolectric with native graphics against StubServer, writes its decor
 * view to target/start.png and prints every shown, non-blank text. Order matters here. The server
 * and the manifest's providers start before the activity is built. The main looper is drained
 * before drawing, so work posted during setup has reached the window. The activity comes from
 * -Dactivity when it is given, and from the launcher intent otherwise.
 */
package com.elmetia.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.elmetia.stub.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command's host (README): runs one activity under Robolectric, saves its window as
 * target/start.png and prints the texts that show. -Dactivity names the activity (default: the
 * manifest's launcher).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartScreen {
    @Test
    fun start() {
        StubServer.start()
        AppProcess.start()
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        // A blank value, as an empty -D flag gives, counts as unset.
        val name = System.getProperty("activity")?.takeIf { it.isNotBlank() }
        val intent = if (name != null) Intent().setClassName(ctx, name)
            else ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        // A window that was never laid out has zero width or height. Coercing each side to at
        // least 1 keeps createBitmap from throwing on a zero dimension.
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        // The path is relative to the working directory, and the target folder must already exist
        // for the stream to open.
        File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== ${cls.name}: target/start.png")
        printTexts(root)
    }

    private fun printTexts(v: View) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree
        // prints nothing and is not walked.
        if (!v.isShown) return
        if (v is TextView && v.text.isNotBlank()) println(v.text)
        // Children are visited in index order, so texts print in depth-first layout order.
        if (v is ViewGroup) for (i in 0 until v.childCount) printTexts(v.getChildAt(i))
    }
}
