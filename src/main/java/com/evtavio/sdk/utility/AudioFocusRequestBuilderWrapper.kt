/*
 * Builds the API 26+ focus request for audio ads from the focus gain passed in, media usage with
 * the music content type, and the listener that receives focus changes. AudioFocusHandlerFactory
 * calls it only on API 26 and above.
 */
package com.evtavio.sdk.utility

import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import androidx.annotation.RequiresApi
import com.evtavio.sdk.interfaces.utility.IAudioFocusRequestBuilder

internal class AudioFocusRequestBuilderWrapper() : IAudioFocusRequestBuilder {
    @RequiresApi(Build.VERSION_CODES.O)
    override fun build(focusGain: Int, listener: AudioManager.OnAudioFocusChangeListener): AudioFocusRequest =
        AudioFocusRequest.Builder(focusGain)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .setOnAudioFocusChangeListener(listener)
            .build()
}
