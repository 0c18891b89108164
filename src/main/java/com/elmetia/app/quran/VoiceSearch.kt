/*
 * On-device Arabic speech recognition shared by the recitation check: whether it can run on this
 * device, and an Arabic message for each SpeechRecognizer error code (-1: it could not start).
 */
package com.elmetia.app.quran

import android.content.Context
import android.os.Build
import android.speech.SpeechRecognizer

object VoiceSearch {

    /** On-device recognition needs API 31 and a recognizer that the device offers. */
    fun available(ctx: Context): Boolean =
        Build.VERSION.SDK_INT >= 31 &&
            runCatching { SpeechRecognizer.isOnDeviceRecognitionAvailable(ctx) }.getOrDefault(false)

    fun errorText(code: Int): String = when (code) {
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "اسمح للتطبيق باستخدام الميكروفون ثم أعد المحاولة."
        SpeechRecognizer.ERROR_AUDIO -> "تعذّر تسجيل الصوت من الميكروفون."
        SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT, SpeechRecognizer.ERROR_SERVER ->
            "التعرّف على الكلام غير متاح الآن على هذا الجهاز."
        SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "لم نسمع كلامًا واضحًا."
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "التعرّف على الكلام مشغول، أعد المحاولة بعد لحظة."
        SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED, SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE ->
            "العربية غير متاحة للتعرّف على الكلام على هذا الجهاز."
        -1 -> "تعذّر بدء الاستماع."
        else -> "تعذّر التعرّف على الكلام (خطأ $code)."
    }
}
