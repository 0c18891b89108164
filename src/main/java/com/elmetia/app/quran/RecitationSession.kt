/*
 * Keeps an on-device Arabic speech recognizer listening across pauses by re-arming it on the main
 * thread after every result or recoverable error, and reports a running word transcript. One
 * listener receives results and partials and updates two pieces of shared state, the committed
 * words and the utterance in progress, then pushes their concatenation through onWords. Errors
 * fall into four groups: audio failures that are retried, silent rounds that are counted, a busy
 * recognizer that is delayed, and fatal errors reported through onFatal. Callers must call start
 * before anything is heard, and stop to flush the last utterance, cancel pending restarts and
 * release the recognizer.
 */
package com.elmetia.app.quran

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * A continuous, command-free recitation capture.
 *
 * SpeechRecognizer is one-shot: it stops on a pause. This keeps a single session alive by
 * automatically re-arming the recognizer whenever it finishes, so the user can recite with
 * pauses. The text shown in the transcript is:
 *
 *   committed utterance finals  +  the live partial of the utterance in progress
 *
 * Like [VoiceSearch] it uses the on-device recognizer and prefers offline recognition.
 */
class RecitationSession(
    ctx: Context,
    /** Current transcript (committed finals + live utterance), split into words. */
    private val onWords: (List<String>) -> Unit,
    /** Human status line ("بيسمعك…", "لحظة…"). */
    private val onStatus: (String) -> Unit,
    /** Unrecoverable error — capture must stop. */
    private val onFatal: (String) -> Unit,
) {
    /**
     * Only the application context is kept, so the session does not hold on to the caller's
     * context.
     */
    private val app = ctx.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private var rec: SpeechRecognizer? = null
    /**
     * Set once by stop. Both restart and the runnable it posts check this flag, so a re-arm queued
     * before stop never starts the recognizer again.
     */
    private var stopped = false

    /** All finalized words this session (committed utterances). */
    private val committed = ArrayList<String>()
    /** The utterance currently in progress (latest partial). */
    private var utterance: List<String> = emptyList()
    /** Consecutive soft-fail rounds — to detect a genuinely empty room. */
    private var emptyRounds = 0
    /**
     * Never reset, so audio, server and client errors are retried at most twice in the whole
     * session before onFatal is called.
     */
    private var audioRetries = 0

    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) = onStatus("بيسمعك… اتلو")
        override fun onBeginningOfSpeech() = onStatus("بيسمعك…")
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() = onStatus("بيفهم الكلام…")
        override fun onEvent(eventType: Int, params: Bundle?) {}

        override fun onResults(results: Bundle?) {
            val heard = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull().orEmpty()
            // An empty final falls back to the last partial, so words already shown live are still
            // committed when the final hypothesis comes back blank.
            val finalWords = split(heard).ifEmpty { utterance }
            committed.addAll(finalWords)
            utterance = emptyList()
            if (finalWords.isNotEmpty()) emptyRounds = 0 else emptyRounds++
            emit()
            // After five rounds in a row without words, re-arming stops. Only the status changes:
            // onFatal is not called, and stop is still needed to release the recognizer.
            if (emptyRounds >= 5) onStatus("لم نسمع كلامًا. تأكد أن الميكروفون قريب منك وأعد المحاولة.")
            else { onStatus("بيسمعك… كمّل"); restart() }     // keep the session alive
        }

        override fun onPartialResults(partialResults: Bundle?) {
            val heard = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull().orEmpty()
            val words = split(heard)
            // An empty partial leaves the previous one in place, so the live words do not vanish
            // between partial updates.
            if (words.isNotEmpty()) utterance = words
            emit()
        }

        override fun onError(error: Int) {
            when (error) {
                SpeechRecognizer.ERROR_AUDIO,
                SpeechRecognizer.ERROR_SERVER,
                SpeechRecognizer.ERROR_CLIENT,
                -> {
                    if (audioRetries < 2) {
                        audioRetries++
                        onStatus("لحظة… نحاول مرة أخرى")
                        restart(min = 700)
                    } else {
                        onFatal(VoiceSearch.errorText(error))
                    }
                }

                SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
                SpeechRecognizer.ERROR_NO_MATCH,
                -> {
                    // This counter is shared with empty finals, so any mix of five silent outcomes
                    // in a row ends the re-arming.
                    emptyRounds++
                    if (emptyRounds >= 5) onStatus("لم نسمع كلامًا. أعد المحاولة وتحدّث قريبًا من الميكروفون.")
                    else restart(min = 260)
                }

                SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> restart(min = 500)
                else -> onFatal(VoiceSearch.errorText(error))
            }
        }
    }

    /** Arm the session. Returns false if it can't start at all (no on-device Arabic STT). */
    fun start(): Boolean {
        if (!VoiceSearch.available(app)) return false
        // A failure to create the recognizer is caught and reported as false instead of being
        // thrown.
        rec = runCatching { SpeechRecognizer.createOnDeviceSpeechRecognizer(app) }
            .getOrNull() ?: return false
        rec!!.setRecognitionListener(listener)
        return listen()
    }

    /** Flush the in-progress utterance into committed, tear down, and return everything heard. */
    fun stop(): List<String> {
        stopped = true
        // Drops every pending re-arm posted by restart before the recognizer is torn down.
        main.removeCallbacksAndMessages(null)
        if (utterance.isNotEmpty()) { committed.addAll(utterance); utterance = emptyList() }
        runCatching { rec?.stopListening() }
        runCatching { rec?.destroy() }
        rec = null
        // Returns a copy, so later changes to committed do not reach the caller.
        return committed.toList()
    }

    private fun listen(): Boolean {
        val r = rec ?: return false
        return runCatching { r.startListening(intent()); true }.getOrDefault(false)
    }

    private fun intent(): Intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar-EG")
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "ar-EG")
        putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, "ar-EG")
        putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)   // live on‑screen transcript
        putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)    // on‑device — privacy
    }

    /**
     * Delays are in milliseconds: 180 after a normal result, 260 after silence, 500 when busy and
     * 700 before an audio retry.
     */
    private fun restart(min: Long = 180) {
        if (stopped) return
        // If startListening throws, listen returns false and the session reports a fatal error
        // with code -1.
        main.postDelayed({ if (!stopped && !listen()) onFatal(VoiceSearch.errorText(-1)) }, min)
    }

    /** Push the full transcript so far (committed + live) to the UI. */
    private fun emit() { onWords(committed + utterance) }

    companion object {
        /** Tokenize like the matcher does: normalize later, here just strip punctuation/tatweel. */
        fun split(text: String): ArrayList<String> = ArrayList<String>().apply {
            // Splits on whitespace, removes punctuation characters inside each token and drops
            // tokens that end up empty, e.g. "a, b ." gives [a, b].
            text.split(Regex("\\s+")).forEach { w ->
                val t = w.replace(Regex("[\\p{Punct}\\u060C\\u061B\\u061F\\u066B\\u066C\\u0640]"), "").trim()
                if (t.isNotEmpty()) add(t)
            }
        }
    }
}
