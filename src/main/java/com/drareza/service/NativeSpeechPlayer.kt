/*
 * Speaks Mapbox navigation announcements through Android TextToSpeech. The engine starts with the
 * object and, once it has initialised successfully, switches to the device's default locale if
 * that language is available. Muting, going off route and destroy all stop speech in progress, and
 * destroy also shuts the engine down.
 */
package com.drareza.service

import android.content.Context
import android.speech.tts.TextToSpeech
import android.text.TextUtils
import com.mapbox.services.android.navigation.ui.v5.voice.SpeechAnnouncement
import com.mapbox.services.android.navigation.ui.v5.voice.SpeechPlayer
import timber.log.Timber
import java.util.Locale

@Suppress("EXPERIMENTAL_API_USAGE")
class NativeSpeechPlayer(val context: Context) : SpeechPlayer {

    private val DEFAULT_UTTERANCE_ID = "default_id"
    private var isMuted = false

    /**
     * Initialisation is asynchronous; the language is set only inside this callback, and only when
     * status is SUCCESS.
     */
    private var textToSpeech: TextToSpeech? = TextToSpeech(context) { status ->
        if (status == TextToSpeech.SUCCESS) {
            val language = Locale.getDefault()
            initializeWithLanguage(language)
        }
    }
    private var languageSupported: Boolean = false

    override fun play(speechAnnouncement: SpeechAnnouncement?) {
        if (speechAnnouncement != null && !TextUtils.isEmpty(speechAnnouncement.announcement()) && !isMuted) {
            val params = hashMapOf<String, String>(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID to DEFAULT_UTTERANCE_ID)
            // QUEUE_FLUSH drops anything still queued or speaking, so only the newest announcement
            // is heard.
            textToSpeech!!.speak(speechAnnouncement.announcement(), TextToSpeech.QUEUE_FLUSH, params)
        }
    }

    override fun isMuted(): Boolean {
        return isMuted
    }

    /**
     * Unmuting only clears the flag; anything skipped while muted is not replayed.
     */
    override fun setMuted(isMuted: Boolean) {
        this.isMuted = isMuted
        if (isMuted) {
            muteTts()
        }
    }

    override fun onOffRoute() {
        muteTts()
    }

    override fun onDestroy() {
        textToSpeech?.run {
            stop()
            shutdown()
        }
    }

    private fun muteTts() {
        textToSpeech?.run {
            Timber.i("[NativeSpeechPlayer::muteTts]")
            stop()
        }
    }

    private fun initializeWithLanguage(language: Locale) {
        if (textToSpeech != null
                && textToSpeech!!.isLanguageAvailable(language) == TextToSpeech.LANG_AVAILABLE) {
            languageSupported = true
            textToSpeech!!.language = language
        } else {
            Timber.w("The specified language is not supported by TTS: " + textToSpeech?.language)
        }
    }
}
