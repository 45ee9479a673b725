/*
 * Polls the playback manager's player on a handler to turn the current position into quartile
 * tracking events and to enforce a volume threshold while an ad plays. Construction subscribes
 * four lambdas to the playback manager: start and resume post this runnable, and completion and
 * pause remove it; unsubscribeCallbacks detaches them again. Each run either skips the ad when the
 * volume is too low, or computes progress, notifies listeners and reposts itself after 1 ms until
 * Complete. Timer observers receive every sampled position before the quartile check.
 */
package com.evtavio.sdk.managers

import android.os.Handler
import com.evtavio.sdk.data.enums.AdPlaybackResult
import com.evtavio.sdk.data.enums.PauseAdEnum
import com.evtavio.sdk.data.enums.TrackingEvent
import com.evtavio.sdk.data.models.InternalAudioAd
import com.evtavio.sdk.interfaces.managers.IPlaybackTrackerCallback
import com.evtavio.sdk.interfaces.utility.IAMDebug
import com.evtavio.sdk.services.VolumeService

internal class PlaybackProgressTracker (
    private val playbackManager: PlaybackManager,
    private val handler: Handler,
    private val amDebug: IAMDebug,
    private val volumeService: VolumeService) : Runnable {

    /**
     * Called only for non-null events; because a quartile window spans 360 ms and runs repeat
     * every 1 ms, the same event can reach listeners many times.
     */
    var onPlayerProgressUpdate: MutableList<(TrackingEvent) -> Unit> = mutableListOf()
    private val playbackTrackerCallbacks = mutableListOf<IPlaybackTrackerCallback>()

    // positions are compared in coarse steps of this many milliseconds
    private var milliSecondsDivisor = 60

    /**
     * Kept as fields so the same lambda instances can be passed to remove in unsubscribeCallbacks;
     * a fresh lambda would not match.
     */
    private val onAdPlaybackStarted: (InternalAudioAd) -> Unit = {
        startTracking()
    }

    private val onAdPlaybackCompleted: (AdPlaybackResult, String) -> Unit = { _, _ ->
        stopTracking()
    }

    private val onAdPaused: (PauseAdEnum) -> Unit = {
        stopTracking()
    }

    private val onAdResumed: () -> Unit = {
        startTracking()
    }

    init {
        playbackManager.onAdPlaybackStarted.add(onAdPlaybackStarted)
        playbackManager.onAdPlaybackCompleted.add(onAdPlaybackCompleted)
        playbackManager.onAdPaused.add(onAdPaused)
        playbackManager.onAdResume.add(onAdResumed)
    }

    fun unsubscribeCallbacks() {
        playbackManager.onAdPlaybackStarted.remove(onAdPlaybackStarted)
        playbackManager.onAdPlaybackCompleted.remove(onAdPlaybackCompleted)
        playbackManager.onAdPaused.remove(onAdPaused)
        playbackManager.onAdResume.remove(onAdResumed)
    }

    override fun run() {
        try {
            // skip the ad if the volume level is below the threshold
            if (volumeService.getCurrentVolume() < playbackManager.volumeThresholdForCurrentAd) {
                // This branch does not repost, so tracking stops here until the next start or
                // resume event posts the runnable again.
                if (playbackManager.audioAd != null) {
                    playbackManager.skipAd()
                }
            } else {
                // If player is null the !! throws; the catch below logs it and nothing is
                // reposted, which ends the loop.
                val progress = adProgressQuarter(
                    playbackManager.player?.currentPosition,
                    playbackManager.player!!.contentDuration
                )

                if(progress != null){
                    onPlayerProgressUpdate.forEach {
                        it(progress)
                    }
                }

                if(progress == TrackingEvent.Complete) {
                    stopTracking()
                    return
                }

                // Reposting is what keeps sampling alive, and Complete returns before this line.
                handler.postDelayed(this, 1)
            }
        } catch (error: Exception) {
            if(error.message != null) {
                amDebug.log("A error occurred in progress tracker thread: ${error.message}")
            } else {
                amDebug.log("A error occurred in progress tracker thread.")
            }
        }
    }

    private fun startTracking() {
        handler.post(this)
    }

    private fun stopTracking() {
        // removeCallbacks drops every pending post of this runnable, so a double start is still
        // fully halted by one pause or completion.
        handler.removeCallbacks(this)
    }

    fun subscribePlaybackProgressTracker(observer: IPlaybackTrackerCallback) {
        playbackTrackerCallbacks.add(observer)
    }

    private fun adProgressQuarter(currentPosition: Long?, contentDuration: Long): TrackingEvent? {
        // Example for a 30000 ms ad: firstQuartileStep = 7500/60 = 125, midpointStep = 250,
        // thirdQuartileStep = 375. A position of 7800 ms gives 130, which falls in [125, 131) and
        // returns FirstQuartile.
        val firstQuartileStep = ((contentDuration / 4) / milliSecondsDivisor)
        val midpointStep = ((contentDuration / 2) / milliSecondsDivisor)
        val thirdQuartileStep = ((3 * contentDuration / 4) / milliSecondsDivisor)

        if (currentPosition != null) {
            try {
                playbackTrackerCallbacks.forEach {
                    it.onPostPlaybackTimer(currentPosition, contentDuration)
                }
            } catch (ex: Exception) {
                amDebug.log("Failed to post playback timer " + ex.message)
            }

            val position = (currentPosition / milliSecondsDivisor)

            // Each window is 6 steps (360 ms) wide and the checks run in order, so overlapping
            // windows favour the earlier event: for a 1000 ms ad the steps are 4, 8 and 12, and
            // position 8 returns FirstQuartile, not Midpoint.
            if (firstQuartileStep <= position && position < (firstQuartileStep + 6)) {
                return TrackingEvent.FirstQuartile
            }

            if (midpointStep <= position && position < (midpointStep + 6)) {
                return TrackingEvent.Midpoint
            }

            if (thirdQuartileStep <= position && position < (thirdQuartileStep + 6)) {
                return TrackingEvent.ThirdQuartile
            }

            // Complete fires within 11 ms of the end; a position of 0 is excluded so a zero
            // duration at the start does not count as complete.
            if (currentPosition >= (contentDuration - 11) && currentPosition != 0L) {
                return TrackingEvent.Complete
            }
        }
        return null
    }
}
