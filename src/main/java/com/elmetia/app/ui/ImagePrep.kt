/*
 * Turns a bitmap into a JPEG byte array that fits a byte budget. It first caps the longest edge,
 * then lowers JPEG quality in fixed steps, and only if the lowest quality is still too large does
 * it shrink the picture further. bytes runs this loop using scaleToMax and compress, and dataUrl
 * wraps the result as a base64 data URL. Nothing is cached between calls.
 */
package com.elmetia.app.ui

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream

/**
 * Shrinks an image before it is uploaded or shared.
 *
 * Images are capped at [MAX_SIDE] on the longest edge and [MAX_BYTES].
 */
object ImagePrep {

    const val MAX_SIDE = 1280
    const val MAX_BYTES = 300 * 1024
    const val QUALITY = 85
    private const val MIN_QUALITY = 55
    private const val MIN_SIDE = 640

    /**
     * Scale [src] down so its longest edge is at most [MAX_SIDE], then JPEG-
     * compress, stepping the quality down until the result fits [MAX_BYTES]
     * (and, as a last resort, scaling further). Never upscales. Returns the
     * compressed bytes.
     */
    fun bytes(src: Bitmap): ByteArray {
        var scaled = scaleToMax(src, MAX_SIDE)
        var quality = QUALITY
        var out = compress(scaled, quality)

        // Step quality down while still over budget.
        while (out.size > MAX_BYTES && quality > MIN_QUALITY) {
            // From 85 the quality goes 75, 65, then 55, where the loop stops because 55 is not
            // above the floor, so there are at most three re-encodes.
            quality -= 10
            out = compress(scaled, quality)
        }
        // Still over budget at the floor quality -> scale the picture down further.
        while (out.size > MAX_BYTES && maxOf(scaled.width, scaled.height) > MIN_SIDE) {
            val next = scaleToMax(scaled, (maxOf(scaled.width, scaled.height) * 0.85f).toInt())
            if (next === scaled) break
            scaled = next
            out = compress(scaled, quality)
        }
        // This can still exceed MAX_BYTES if the image is too large even after the side limit
        // stops the shrinking.
        return out
    }

    /** [bytes] returned as a base64 `data:image/jpeg` URL. */
    fun dataUrl(src: Bitmap): String =
        "data:image/jpeg;base64," + Base64.encodeToString(bytes(src), Base64.NO_WRAP)

    private fun compress(bmp: Bitmap, quality: Int): ByteArray {
        // A fresh stream is used for each call, so the returned size covers only this encode.
        val baos = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos)
        return baos.toByteArray()
    }

    /** Downscale so the longest edge is at most [maxSide]; never upscales. */
    private fun scaleToMax(src: Bitmap, maxSide: Int): Bitmap {
        val longest = maxOf(src.width, src.height)
        // The longest <= 0 check avoids dividing by zero. In both early cases the caller gets back
        // the same bitmap instance.
        if (longest <= maxSide || longest <= 0) return src
        val r = maxSide.toFloat() / longest
        // For a 4000x3000 image capped at 1280, r is 0.32, giving 1280x960. Very thin images are
        // kept at least one pixel wide or high.
        val w = (src.width * r).toInt().coerceAtLeast(1)
        val h = (src.height * r).toInt().coerceAtLeast(1)
        // If scaling throws, the original unscaled bitmap is returned instead.
        return runCatching { Bitmap.createScaledBitmap(src, w, h, true) }.getOrDefault(src)
    }
}
