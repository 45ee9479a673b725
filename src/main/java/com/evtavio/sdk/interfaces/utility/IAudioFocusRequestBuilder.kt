/*
 * Builds an AudioFocusRequest from a focus gain constant and a change listener.
 */
package com.evtavio.sdk.interfaces.utility

import android.media.AudioFocusRequest
import android.media.AudioManager

interface IAudioFocusRequestBuilder {
    fun build(focusGain: Int, listener: AudioManager.OnAudioFocusChangeListener): AudioFocusRequest
}
