/*
 * Tests WallImages against files served by StubServer. thumb decodes a served PNG at a reduced
 * size, and file fetches into the cache dir and reuses what it keeps. png() builds a blank RGB
 * image with the JVM's ImageIO.
 */
package com.elmetia.app.remote

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.elmetia.stub.StubServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class WallImagesTest {
    private val c = ApplicationProvider.getApplicationContext<Context>()

    @Before fun server() { StubServer.start() }

    private fun png(w: Int, h: Int): ByteArray =
        ByteArrayOutputStream().also { ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    @Test
    fun aWallpaperThumbComesFromTheContentOriginSampledTowardsItsSide() {
        StubServer.files["wallimg/dunes.png"] = png(400, 300)
        val bmp = WallImages.thumb(c, "wallimg/dunes.png", 100)
        assertNotNull(bmp)
        // A 400×300 image with target 100 comes back 200×150. Halving once keeps the short side at
        // 150, while halving again would bring it to 75, below 100.
        assertEquals(200, bmp!!.width)
        assertEquals(150, bmp.height)
    }

    @Test
    fun aMissingImageGivesNullAndAFetchedOneIsKeptWithoutAskingAgain() {
        assertNull(WallImages.file(c, "wallimg/absent.jpg"))
        assertEquals(false, File(c.cacheDir, "wallimg/absent.jpg").exists())

        val bytes = png(20, 10)
        StubServer.files["wallimg/kept.png"] = bytes
        assertNotNull(WallImages.file(c, "wallimg/kept.png"))
        StubServer.files.remove("wallimg/kept.png")
        // The server copy is gone, so the same bytes can only come from the file kept by the first
        // call.
        assertArrayEquals(bytes, WallImages.file(c, "wallimg/kept.png")!!.readBytes())
    }
}
