/*
 * Plays an InternalAudioAd through ExoPlayer and announces each stage to the lambdas added to its
 * lists: ready, started, completed with a result and a string, paused with a reason, resumed, and
 * player released.
 */
package com.evtavio.sdk.interfaces.managers

import android.content.Context
import androidx.media3.exoplayer.ExoPlayer
import com.evtavio.sdk.data.enums.AdPlaybackResult
import com.evtavio.sdk.data.enums.PauseAdEnum
import com.evtavio.sdk.data.models.InternalAudioAd

interface IPlaybackManager {
    var onAdReadyToPlay: MutableList<(InternalAudioAd) -> Unit>
    var onAdPlaybackStarted: MutableList<(InternalAudioAd) -> Unit>
    var onAdPlaybackCompleted: MutableList<(AdPlaybackResult, String) -> Unit>
    var onAdPaused: MutableList<(PauseAdEnum) -> Unit>
    var onAdResume: MutableList<() -> Unit>
    var onPlayerReleased: MutableList<() -> Unit>
    var player: ExoPlayer?
    var volumeThresholdForCurrentAd: Float

    fun playAd(context: Context, audioAd: InternalAudioAd)
}
