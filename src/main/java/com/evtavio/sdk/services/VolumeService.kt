package com.evtavio.sdk.services

import android.media.AudioManager
import com.evtavio.sdk.interfaces.utility.IAMDebug
import com.evtavio.sdk.repositories.SessionRepository
import kotlin.math.ceil

/**
 * The music stream's volume as a ratio of its maximum, from 0 to 1.
 */
class VolumeService(
    private val audioManager: AudioManager,
    private val amDebug: IAMDebug,
    private val sessionRepository: SessionRepository
) {
    fun getCurrentVolume(): Float {
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / maxVolume
    }

    /**
     * Raises the volume to the rewarded threshold, the level a rewarded ad needs to play; a
     * higher volume is left as it is.
     */
    fun setMinVolume() {
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val minVolume = ceil(maxVolume * sessionRepository.getRewardedVolumeThreshold()).toInt()
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < minVolume) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, minVolume, 0)
            amDebug.log("Volume raised to $minVolume of $maxVolume.")
        }
    }
}
