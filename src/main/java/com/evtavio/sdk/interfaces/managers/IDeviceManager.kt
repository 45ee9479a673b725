/*
 * Covers device volume and audio focus for ads; each volume change reaches every listener in
 * onCurrentVolumeUpdated as a Float.
 */
package com.evtavio.sdk.interfaces.managers

import android.content.Context
import android.media.AudioManager

interface IDeviceManager {
    var onCurrentVolumeUpdated: MutableList<(Float) -> Unit>

    fun updateVolumeParameters(context: Context)
    fun onAudioFocusChange(focusChange: Int)
    fun requestAudioFocus(changeListener: AudioManager.OnAudioFocusChangeListener?)
    fun abandonAudioFocus(changeListener: AudioManager.OnAudioFocusChangeListener?)
}
