/*
 * Estimates the loudness of a clip as an RMS level in dBFS and turns it into a user-facing note.
 * measure decodes an mp3 through MediaExtractor and MediaCodec and sums the squared 16-bit
 * samples. rmsDbOfPcm16 does the same sum over a ready PCM buffer. Both return NaN when nothing
 * was measured and -120 for pure silence. classify maps a level to a Level, and noteFor picks and
 * formats the matching text.
 */
package com.elmetia.app.remote

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.nio.ByteBuffer

/**
 * Advisory loudness check for mp3 clips: measures the decoded level and
 * produces a note for the UI. It never changes the level or the file.
 */
object AudioLoudness {

    /** Level above this is flagged as loud (6 dB over the usual -23). */
    private const val LOUD_DB = -17.0

    enum class Level { OK, LOUD, QUIET, UNKNOWN }

    /** Pure classification of a measured level. */
    fun classify(rmsDb: Double): Level = when {
        // NaN must be checked first: every comparison with NaN is false, so it would otherwise
        // fall through to OK.
        rmsDb.isNaN() -> Level.UNKNOWN
        // For example, -15 is loud and -32 is quiet (below -31), while exactly -17 or exactly -31
        // is OK.
        rmsDb > LOUD_DB -> Level.LOUD
        // More than 8 dB below the usual level counts as quiet.
        rmsDb < (NORM_DB_TARGET - 8.0) -> Level.QUIET
        else -> Level.OK
    }

    // Usual level of the app's clips (-23 dB).
    private const val NORM_DB_TARGET = -23.0

    /** Plain-Arabic note for the UI (blank for UNKNOWN). */
    fun noteFor(rmsDb: Double): String = when (classify(rmsDb)) {
        Level.LOUD -> "تنبيه: المقطع أعلى صوتًا من مقاطع التطبيق (تقريبًا %.0f ديسيبل، المعتاد نحو \u200e-23). الأفضل خفضه قبل النشر.".format(rmsDb)
        Level.QUIET -> "تنبيه: المقطع أخفض من مقاطع التطبيق (تقريبًا %.0f ديسيبل، المعتاد نحو \u200e-23).".format(rmsDb)
        Level.OK -> "مستوى الصوت مناسب (تقريبًا %.0f ديسيبل).".format(rmsDb)
        Level.UNKNOWN -> ""
    }

    /**
     * Pure level from already-decoded 16-bit PCM samples:
     * dBFS = 20·log10(rms) 16-bit full-scale.
     * @return Double.NaN for an empty buffer; -120 for silence.
     */
    fun rmsDbOfPcm16(samples: ShortArray, count: Int): Double {
        // count must not exceed samples.size; only the first count entries are read.
        if (count <= 0) return Double.NaN
        var sumSq = 0.0
        for (i in 0 until count) {
            val v = samples[i].toDouble() / 32768.0
            sumSq += v * v
        }
        val rms = kotlin.math.sqrt(sumSq / count)
        // For example, a constant 16384 gives an rms of 0.5 and about -6.02 dB. The -120 value
        // replaces log10(0), which would be negative infinity.
        return if (rms <= 0.0) -120.0 else 20.0 * kotlin.math.log10(rms)
    }

    /**
     * Measure the RMS level of an mp3 by decoding it on-device with the
     * platform codecs, up to a sample cap so a corrupt stream can't loop
     * forever.
     *
     * @return level in dBFS (16-bit full-scale), or NaN if the file can't
     *   be decoded or yields no samples.
     */
    fun measure(cacheDir: File, mp3: ByteArray): Double {
        return try {
            // MediaExtractor is given a file path, so the bytes are first written to a temp file,
            // which the finally block deletes.
            val tmp = File.createTempFile("loud", ".mp3", cacheDir)
            var extractorRef: MediaExtractor? = null
            var codecRef: MediaCodec? = null
            try {
                tmp.writeBytes(mp3)
                val extractor = MediaExtractor().also { extractorRef = it }
                extractor.setDataSource(tmp.absolutePath)
                // Track 0 is assumed to be the audio track.
                val track = 0
                extractor.selectTrack(track)
                val format = extractor.getTrackFormat(track)
                val mime = format.getString(MediaFormat.KEY_MIME)!!
                val codec = MediaCodec.createDecoderByType(mime).also { codecRef = it }
                codec.configure(format, null, null, 0)
                codec.start()

                var sumSq = 0.0
                var n = 0L
                val info = MediaCodec.BufferInfo()
                var inputDone = false
                var outputDone = false
                // Safety cap on decoded samples (~40 s of 44.1 kHz stereo)
                // so a pathological stream cannot run unbounded.
                val cap = 44_100L * 2L * 2L * 20L
                while (!outputDone && n < cap) {
                    if (!inputDone) {
                        val ib = codec.dequeueInputBuffer(10_000)
                        if (ib >= 0) {
                            val inBuf: ByteBuffer = codec.getInputBuffer(ib)!!
                            val read = extractor.readSampleData(inBuf, 0)
                            // A negative read means the extractor is exhausted. The empty buffer
                            // flagged end-of-stream then tells the decoder to flush.
                            if (read < 0) {
                                codec.queueInputBuffer(ib, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputDone = true
                            } else {
                                codec.queueInputBuffer(ib, 0, read, extractor.sampleTime, 0)
                                extractor.advance()
                            }
                        }
                    }
                    val ob = codec.dequeueOutputBuffer(info, 10_000)
                    // Negative results, such as a timeout or a format change, are skipped and the
                    // loop polls again.
                    if (ob >= 0) {
                        val outBuf: ByteBuffer = codec.getOutputBuffer(ob)!!
                        // Output is read as 16-bit little-endian PCM, matching the 32768
                        // full-scale divisor.
                        val sb = outBuf.order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                        while (sb.hasRemaining()) {
                            val v = sb.get().toDouble() / 32768.0
                            sumSq += v * v
                            n++
                        }
                        codec.releaseOutputBuffer(ob, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputDone = true
                    }
                }
                codec.stop()
                if (n == 0L) Double.NaN
                else {
                    val rms = kotlin.math.sqrt(sumSq / n)
                    if (rms <= 0.0) -120.0 else 20.0 * kotlin.math.log10(rms)
                }
            } finally {
                codecRef?.release()
                extractorRef?.release()
                tmp.delete()
            }
        } catch (_: Throwable) {
            // Any failure ends as NaN, including a track with no mime type, where the !! throws.
            Double.NaN
        }
    }
}
