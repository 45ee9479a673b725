package com.evtavio.sdk.utility

import android.media.AudioManager.OnAudioFocusChangeListener

interface IAudioFocusHandler {
    fun requestAudioFocus(listener: OnAudioFocusChangeListener, streamType: Int, durationHint: Int): Int
    fun abandonAudioFocus(listener: OnAudioFocusChangeListener): Int
}
