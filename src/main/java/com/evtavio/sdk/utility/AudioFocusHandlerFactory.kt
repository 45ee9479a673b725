/*
 * Hides the two Android audio focus APIs behind one IAudioFocusHandler, chosen by SDK_INT on each
 * createHandler call. Callers request and abandon focus with the same listener. The request-based
 * handler needs that listener to find the AudioFocusRequest it built, while the stream-based one
 * passes the listener straight to AudioManager.
 */
package com.evtavio.sdk.utility

import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.AudioManager.OnAudioFocusChangeListener
import android.os.Build
import androidx.annotation.RequiresApi
import com.evtavio.sdk.interfaces.utility.IAudioFocusRequestBuilder

/**
 * Picks the audio focus API of the running Android version: focus requests from API 26 on, the
 * stream-based calls before.
 */
internal object AudioFocusHandlerFactory {
    fun createHandler(audioManager: AudioManager, builder: IAudioFocusRequestBuilder): IAudioFocusHandler =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequestHandler(audioManager, builder)
        } else {
            StreamAudioFocusHandler(audioManager)
        }

    @RequiresApi(Build.VERSION_CODES.O)
    private class AudioFocusRequestHandler(
        private val audioManager: AudioManager,
        private val builder: IAudioFocusRequestBuilder
    ) : IAudioFocusHandler {
        // The request is kept so the same one can be abandoned.
        private val requests = mutableMapOf<OnAudioFocusChangeListener, AudioFocusRequest>()

        /**
         * The durationHint becomes the request's focus gain; the stream comes from the builder's
         * audio attributes, and a second request with the same listener replaces the stored one.
         */
        override fun requestAudioFocus(listener: OnAudioFocusChangeListener, streamType: Int, durationHint: Int): Int {
            val request = builder.build(durationHint, listener)
            requests[listener] = request
            return audioManager.requestAudioFocus(request)
        }

        override fun abandonAudioFocus(listener: OnAudioFocusChangeListener): Int {
            // A listener with no stored request, including one already abandoned, returns
            // AUDIOFOCUS_REQUEST_FAILED without calling AudioManager.
            val request = requests.remove(listener) ?: return AudioManager.AUDIOFOCUS_REQUEST_FAILED
            return audioManager.abandonAudioFocusRequest(request)
        }
    }

    /**
     * Before API 26 the deprecated stream calls are the only focus API, hence the suppression.
     */
    @Suppress("DEPRECATION")
    private class StreamAudioFocusHandler(private val audioManager: AudioManager) : IAudioFocusHandler {
        override fun requestAudioFocus(listener: OnAudioFocusChangeListener, streamType: Int, durationHint: Int): Int =
            audioManager.requestAudioFocus(listener, streamType, durationHint)

        override fun abandonAudioFocus(listener: OnAudioFocusChangeListener): Int =
            audioManager.abandonAudioFocus(listener)
    }
}
