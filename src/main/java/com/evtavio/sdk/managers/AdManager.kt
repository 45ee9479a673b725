/*
 * Runs one audio ad segment from request to teardown. A request must pass, in order, a single
 * in-flight flag, a volume-threshold refresh, the frequency cap and volume check, and a
 * background-mode rule. It then fetches ads on the main dispatcher, queues them and plays them one
 * at a time. Callbacks from PlaybackManager, registered in init, drive the segment: each finished
 * or failed ad pulls the next one from the queue, and a skip, stop or cancel ends the segment at
 * once. finishAdSegment clears the shared queue, sequence and started flag, resets the player and
 * the UI, and releases the in-flight flag. UI calls are skipped whenever background mode is on.
 */
package com.evtavio.sdk.managers

import android.content.Context
import com.evtavio.sdk.data.callbacks.AdPlaybackStatus
import com.evtavio.sdk.data.callbacks.EvtavioAdSequence
import com.evtavio.sdk.data.enums.AdPlaybackResult
import com.evtavio.sdk.data.enums.AdRequestResult
import com.evtavio.sdk.data.enums.FailureReason
import com.evtavio.sdk.data.enums.InternalBannerSize
import com.evtavio.sdk.data.enums.Placement
import com.evtavio.sdk.data.models.AdConfiguration
import com.evtavio.sdk.data.models.InternalAudioAd
import com.evtavio.sdk.data.models.Moment
import com.evtavio.sdk.interfaces.utility.IAMDebug
import com.evtavio.sdk.services.FrequencyCapService
import com.evtavio.sdk.services.VolumeService
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class AdManager(
    private val deviceManager: DeviceManager,
    private val playbackManager: PlaybackManager,
    private val uiManager: UiManager,
    private val openMeasurementManager: OpenMeasurementManager,
    private val frequencyCapService: FrequencyCapService,
    private val evtavioSettings: EvtavioSettings,
    private val amDebug: IAMDebug,
    private val adRetrievalService: AdRetrievalService,
    private val volumeService: VolumeService
) {

    /**
     * Holds the ads of the current segment that have not yet been handed to the player; playNextAd
     * polls from it and finishAdSegment empties it.
     */
    private val adQueue: Queue<InternalAudioAd> = ConcurrentLinkedQueue()
    /**
     * Sum of all ad durations in the fetched segment, set once per fetch and passed to the UI
     * alongside the remaining time.
     */
    private var totalSegmentDuration: Long = 0
    /**
     * True from the first playback start until finishAdSegment. This makes STARTED and
     * frequencyCapService.adSegmentStarted fire once per segment, not once per ad.
     */
    var adSegmentStarted = false

    var adSequence: EvtavioAdSequence? = null

    // Callbacks
    var onAdCycleStatusChanged: MutableList<(AdPlaybackStatus) -> Unit> = mutableListOf()
    var onAdCycleFail: MutableList<(String?, FailureReason) -> Unit> = mutableListOf()
    var onAdCycleCompleted: MutableList<() -> Unit> = mutableListOf() // this is a result of finishAdSegment

    /**
     * Set only by the compareAndSet in requestAndPlayAdSegment. Cleared on the early exits, on
     * fetch failure and at the end of finishAdSegment.
     */
    private val requestInProgress = AtomicBoolean(false) // Flag to track if a request is in progress
    /**
     * Kept because playNextAd is reached from playback callbacks that carry no context, and later
     * ads in the queue still need one.
     */
    private var currentContext: Context? = null // Store the context

    init {
        playbackManager.onAdPlaybackCompleted.add(::handleAdPlaybackResult)
        playbackManager.onAdPlaybackStarted.add(::handleAdPlaybackStarted)
    }

    internal fun handleAdPlaybackStarted(internalAudioAd: InternalAudioAd) {
        if (!adSegmentStarted) {
            for (listener in onAdCycleStatusChanged) {
                listener(AdPlaybackStatus.STARTED)
            }
            frequencyCapService.adSegmentStarted()
            adSegmentStarted = true
        }
    }

    fun unsubscribeCallback() {
        playbackManager.onAdPlaybackCompleted.remove(::handleAdPlaybackResult)
        playbackManager.onAdPlaybackStarted.remove(::handleAdPlaybackStarted)
    }

    /**
     * A second call made while a segment is being fetched or played only logs and returns, leaving
     * the running segment untouched. Requests refused by the cap, volume or background checks
     * still go through finishAdSegment, so completion listeners fire even though nothing played.
     */
    fun requestAndPlayAdSegment(
        context: Context,
        configuration: AdConfiguration?,
        isTestAds: Boolean,
        adUnitId: String,
        bannerSize: InternalBannerSize,
        placement: Placement,
        moment: Moment? = null
    ) {
        if (!requestInProgress.compareAndSet(false, true)) {
            amDebug.print("Ad request already in progress. Ignoring new request.")
            return
        }

        // Must run before the volume check, because updateVolumeThreshold sets the threshold for
        // this placement that isCurrentVolumeBelowThreshold reads.
        prepareDeviceForAd(context, placement)

        if (!canRequestAndPlayAd() || isCurrentVolumeBelowThreshold(placement)) {
            finishAdSegment()
            requestInProgress.set(false)
            return
        }

        if (evtavioSettings.backgroundModeEnabled && placement == Placement.SKIPPABLE) {
            finishAdSegment()
            requestInProgress.set(false)
            return
        }

        currentContext = context

        // The fetch suspends inside a fresh main-thread scope, so this method returns before any
        // ad is retrieved.
        CoroutineScope(Dispatchers.Main).launch {
            requestAdAndPlay(context, bannerSize, placement, configuration, isTestAds, adUnitId, moment)
        }
    }

    /**
     * Rewarded placements are never blocked by volume. For other placements, a current volume of 2
     * against a threshold of 3 returns true and the request ends.
     */
    private fun isCurrentVolumeBelowThreshold(placement: Placement): Boolean {
        if (placement == Placement.REWARDED) {
            return false
        }

        val isCurrentVolumeBelowThreshold = volumeService.getCurrentVolume() < playbackManager.volumeThresholdForCurrentAd
        if (isCurrentVolumeBelowThreshold) {
            amDebug.print("Current volume is below threshold for $placement")
        }
        return isCurrentVolumeBelowThreshold
    }

    private fun canRequestAndPlayAd(): Boolean {
        return if (frequencyCapService.frequencyCapHasBeenReached()) {
            amDebug.print("Frequency cap has been reached.")
            false
        } else {
            true
        }
    }

    private fun prepareDeviceForAd(context: Context, placement: Placement) {
        playbackManager.updateVolumeThreshold(placement)
        deviceManager.updateVolumeParameters(context)
    }

    private suspend fun requestAdAndPlay(
        context: Context,
        bannerSize: InternalBannerSize,
        placement: Placement,
        configuration: AdConfiguration?,
        isTestAds: Boolean,
        adUnitId: String,
        moment: Moment? = null
    ) {
        val (requestResult, audioAdsList) = adRetrievalService.retrieveAd(
            context = context,
            bannerSize = bannerSize,
            placement = placement,
            isTestAds = isTestAds,
            adUnitId = adUnitId,
            moment = moment
        )

        // This path does not call finishAdSegment. Only the flag is reset and fail listeners get
        // REQUEST_FAILED; completion listeners and audio-focus release are not invoked.
        if (requestResult != AdRequestResult.FINISHED || audioAdsList.isNullOrEmpty()) {
            amDebug.print("Ad fetching failed")
            requestInProgress.set(false) // Reset flag when done
            for (listener in onAdCycleFail) {
                listener(adUnitId, FailureReason.REQUEST_FAILED)
            }
            return
        }

        adQueue.addAll(audioAdsList)
        // Durations of 15 and 30 give a segment total of 45.
        totalSegmentDuration = audioAdsList.sumOf { it.duration.toLong() }
        val adIds = audioAdsList.map { it.id }
        adSequence = EvtavioAdSequence(adUnitId, adIds, totalSegmentDuration.toFloat())

        if (!evtavioSettings.backgroundModeEnabled) {
            uiManager.prepareForAd(configuration, adUnitId)
        }

        deviceManager.prepareForAdPlay(context)

        playNextAd()
    }

    private fun playNextAd() {
        val context = currentContext ?: run {
            amDebug.print("Context is null, cannot play next ad.")
            finishAdSegment()
            return
        }

        // Summed before polling, so the value includes the ad about to play. With a queue of [15,
        // 30], the first ad gets 45 and the second gets 30.
        val remainingTime = adQueue.sumOf { it.duration.toLong() }
        val ad = adQueue.poll()

        // An empty queue ends the segment instead of calling the player.
        if (ad == null) {
            finishAdSegment()
            return
        }

        playbackManager.playAd(context, ad)

        if (!evtavioSettings.backgroundModeEnabled) {
            uiManager.playAd(ad, totalSegmentDuration, remainingTime)
        }
    }

    /**
     * Skipped, stopped and canceled results drop any queued ads and end the segment. A failed ad
     * reports PLAYBACK_FAILED and then continues exactly like a finished one. FINISHED status is
     * reported only when the queue is empty.
     */
    internal fun handleAdPlaybackResult(result: AdPlaybackResult, adUnitId: String) {
        when (result) {
            AdPlaybackResult.SKIPPED -> {
                for (listener in onAdCycleStatusChanged) {
                    listener(AdPlaybackStatus.SKIPPED)
                }
                finishAdSegment()
            }

            AdPlaybackResult.STOPPED -> {
                for (listener in onAdCycleStatusChanged) {
                    listener(AdPlaybackStatus.STOPPED)
                }
                finishAdSegment()
            }

            AdPlaybackResult.CANCELED -> {
                for (listener in onAdCycleStatusChanged) {
                    listener(AdPlaybackStatus.CANCELED)
                }
                finishAdSegment()
            }

            AdPlaybackResult.FAILED -> {
                amDebug.print("Ad playback failed, moving to next ad.")

                for (listener in onAdCycleFail) {
                    listener(adUnitId, FailureReason.PLAYBACK_FAILED)
                }

                // continue playing next ad if present
                if (adQueue.isNotEmpty()) {
                    // Ends measurement of the ad that just ended before the next ad starts.
                    openMeasurementManager.stopMeasurement()
                    playNextAd()
                } else {
                    for (listener in onAdCycleStatusChanged) {
                        listener(AdPlaybackStatus.FINISHED)
                    }
                    finishAdSegment()
                }
            }

            AdPlaybackResult.FINISHED -> {
                if (adQueue.isNotEmpty()) {
                    openMeasurementManager.stopMeasurement()
                    playNextAd()
                } else {
                    for (listener in onAdCycleStatusChanged) {
                        listener(AdPlaybackStatus.FINISHED)
                    }
                    finishAdSegment()
                }
            }
        }
    }

    /**
     * The in-flight flag is cleared last. A completion listener that calls requestAndPlayAdSegment
     * from inside this loop is therefore ignored, because its compareAndSet still sees true.
     */
    private fun finishAdSegment() {
        deviceManager.releaseAudioFocusForAds()
        adQueue.clear()
        adSequence = null
        adSegmentStarted = false

        if (!evtavioSettings.backgroundModeEnabled) {
            uiManager.onAdPlaybackCompleted()
        }

        openMeasurementManager.stopMeasurement()
        playbackManager.resetPlayer()

        for (listener in onAdCycleCompleted) {
            listener()
        }
        amDebug.log("Ad segment playback completed.")
        requestInProgress.set(false) // Reset flag when done
    }

    /**
     * Only forwards to the player. Teardown happens only if the player then reports a result
     * through onAdPlaybackCompleted.
     */
    fun stopAd() {
        playbackManager.stopAd()
    }

    fun skipAd() {
        playbackManager.skipAd()
    }
}
