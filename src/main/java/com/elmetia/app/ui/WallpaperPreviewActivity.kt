/*
 * Shows a wallpaper image stored on the device at full screen and lets the user save a watermarked
 * copy to the gallery or set it as the device wallpaper. Decoding, watermarking, saving and
 * wallpaper calls all run on one single-thread executor, so the preview job and the button jobs
 * run one at a time, in the order they were submitted. Results return to the UI thread through a
 * main-looper handler, and each posted block first checks whether the activity is finishing or
 * destroyed. The working flag, set through busy, ignores further button presses while a job is in
 * progress.
 */
package com.elmetia.app.ui

import android.app.WallpaperManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.elmetia.app.databinding.ActivityWallpaperPreviewBinding
import com.elmetia.app.remote.RemoteValidators
import com.elmetia.app.remote.WallImages
import com.elmetia.app.remote.WallWatermark
import com.elmetia.app.remote.WallpapersSource
import com.elmetia.app.share.GallerySaver
import com.elmetia.app.util.CrashGuard
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * شاشة معاينة بملء الشاشة + خياران: "حفظ في المعرض" و"تعيين كخلفية".
 */
class WallpaperPreviewActivity : AppCompatActivity() {

    private lateinit var b: ActivityWallpaperPreviewBinding
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Read and written only on the main thread, by the click listeners and the posted blocks.
     */
    private var working = false

    override fun onCreate(savedInstanceState: Bundle?) {
        CrashGuard.install(this)
        applyAppFont()
        super.onCreate(savedInstanceState)
        b = ActivityWallpaperPreviewBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.root.applyChosenFont()

        val name = intent.getStringExtra(EXTRA_IMG)
        // With no image name there is nothing to show, so the activity closes before any job is
        // queued.
        if (name.isNullOrBlank()) { finish(); return }
        val cat = intent.getStringExtra(EXTRA_CAT).orEmpty()
        // If the index or the category lookup gives null, a default WatermarkCfg is used.
        val cfg = WallpapersSource.index(this)?.wmFor(cat)
            ?: RemoteValidators.WatermarkCfg()

        val dm = resources.displayMetrics
        // Keeping both sizes at least 1 matters because, with a cap of 0, the halving loop in
        // decodeBounded could never meet its exit test.
        val wpwCap = dm.widthPixels.coerceAtLeast(1)
        val hphCap = dm.heightPixels.coerceAtLeast(1)
        // This is the larger screen side. For example, 1080x2400 gives 2400, which is the width
        // cap for the full-quality decode.
        val maxEdge = maxOf(wpwCap, hphCap)

        // معاينة خفيفة (عرض الشاشة)
        io.execute {
            val f = WallImages.file(this, name)
            // The preview width is capped at twice the screen width, so a 1080-wide screen gives
            // 2160. A missing file gives null.
            val bmp = f?.let { decodeBounded(it, wpwCap * 2) }
            main.post {
                // The bitmap is recycled here because no view will ever hold it.
                if (isFinishing || isDestroyed) { bmp?.recycle(); return@post }
                if (bmp == null) {
                    Toast.makeText(this, "الصورة غير محمّلة على الجهاز. نزّلها مجددًا من الخلفيات.", Toast.LENGTH_SHORT).show()
                    finish(); return@post
                }
                b.wallFull.setImageBitmap(bmp)
            }
        }

        // حفظ في المعرض
        b.btnWallSave.setOnClickListener {
            if (working) return@setOnClickListener
            busy(true)
            b.btnWallSave.text = "بيتحفظ…"
            io.execute {
                val full = watermarked(name, maxEdge, cfg)
                // Short-circuiting means saveJpeg is never called when watermarked returns null.
                val ok = full != null && GallerySaver.saveJpeg(this, full)
                try { full?.recycle() } catch (_: Throwable) {}
                main.post {
                    if (isFinishing || isDestroyed) return@post
                    b.btnWallSave.text = "حفظ في المعرض"
                    busy(false)
                    Toast.makeText(
                        this,
                        if (ok) "تم حفظ الخلفية في المعرض (مجلد Elmetia)"
                        else "تعذّر الحفظ: اتأكد إن في مساحة فاضية على الجهاز.",
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        }

        // تعيين كخلفية — الشاشة الرئيسية + القفل، وإلا الرئيسية فقط
        b.btnWallApply.setOnClickListener {
            if (working) return@setOnClickListener
            busy(true, "بيتعيّن…")
            io.execute {
                // This generic failure text stays in place if the outer catch is reached.
                var msg = "تعذّر تعيين الخلفية"
                try {
                    val wpm = WallpaperManager.getInstance(this)
                    if (!wpm.isSetWallpaperAllowed) {
                        msg = "تعيين الخلفية مقفول من إعدادات الجهاز"
                    } else {
                        val full = watermarked(name, maxEdge, cfg)
                        if (full == null) {
                            msg = "تعذّر تجهيز الخلفية، احفظها في المعرض أولًا"
                        } else {
                            val baos = ByteArrayOutputStream()
                            // The bitmap is compressed once, so the same bytes can be fed to
                            // setStream twice, each time through a fresh stream.
                            full.compress(Bitmap.CompressFormat.JPEG, 96, baos)
                            try { full.recycle() } catch (_: Throwable) {}
                            val bytes = baos.toByteArray()
                            val both = try {
                                ByteArrayInputStream(bytes).use {
                                    // The first attempt asks for both the home and lock screens.
                                    // Any throwable is logged as "both-flags", and the code falls
                                    // back to the home screen only.
                                    wpm.setStream(it, null, true, WallpaperManager.FLAG_SYSTEM or WallpaperManager.FLAG_LOCK)
                                }
                                true
                            } catch (t: Throwable) { logWall(t, "both-flags"); false }
                            if (!both) {
                                // If this fallback throws, the outer catch logs "apply" and msg
                                // keeps the generic failure text.
                                ByteArrayInputStream(bytes).use { wpm.setStream(it) }
                            }
                            msg = if (both) "تم تعيين الخلفية على الشاشة الرئيسية وشاشة القفل"
                            else "تم تعيين الخلفية على الشاشة الرئيسية"
                        }
                    }
                } catch (t: Throwable) { logWall(t, "apply") }
                main.post {
                    if (isFinishing || isDestroyed) return@post
                    b.btnWallApply.text = "تعيين كخلفية"
                    busy(false)
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /** جلب الأصل بحجم محدود + العلامة المائية. */
    private fun watermarked(name: String, maxEdge: Int, cfg: RemoteValidators.WatermarkCfg): Bitmap? {
        val f = WallImages.file(this, name) ?: return null
        val src = decodeBounded(f, maxEdge) ?: return null
        // If the watermark step throws, the image is returned without a watermark.
        val out = try { WallWatermark.apply(this, src, cfg) } catch (_: Throwable) { src }
        // The source is recycled only when apply returned a different bitmap, so the returned
        // bitmap is never recycled here.
        if (out !== src) src.recycle()
        return out
    }

    /**
     * This enables or disables both buttons together. applyText only relabels the apply button,
     * and callers restore the labels themselves.
     */
    private fun busy(b2: Boolean, applyText: String? = null) {
        working = b2
        b.btnWallSave.isEnabled = !b2
        b.btnWallApply.isEnabled = !b2
        if (applyText != null) b.btnWallApply.text = applyText
    }

    /** فكّ ضغط بـ inSampleSize حسب سقف العرض. */
    private fun decodeBounded(f: File, maxW: Int): Bitmap? = try {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(f.absolutePath, bounds)
        // A non-positive size means the file header could not be read.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) null else {
            var sample = 1
            // Only the width is used. For example, a width of 4000 with a cap of 1080 gives
            // 4000/2=2000≥1080, so sample becomes 2. Then 4000/4=1000 is below the cap, so the
            // loop stops and the image is decoded at about 2000 wide.
            while (bounds.outWidth / (sample * 2) >= maxW) sample *= 2
            BitmapFactory.decodeFile(f.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
        }
    } catch (_: Throwable) { null }

    private fun logWall(t: Throwable, phase: String) {
        // Failures while writing the log are swallowed, so logging never changes the result of the
        // wallpaper flow.
        try {
            val f = File(filesDir, "wallpaper_error.txt")
            val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
            f.appendText("[$ts] $phase: ${t.javaClass.name}: ${t.message ?: ""}\n")
        } catch (_: Throwable) {}
    }

    /**
     * shutdownNow interrupts the running job and drops any queued ones. Blocks that were already
     * posted still check isDestroyed before touching views.
     */
    override fun onDestroy() { io.shutdownNow(); super.onDestroy() }

    companion object {
        /**
         * These are the intent extra keys read in onCreate: the image name (required) and the
         * category used for the watermark settings.
         */
        const val EXTRA_IMG = "img"
        const val EXTRA_CAT = "cat"
    }
}
