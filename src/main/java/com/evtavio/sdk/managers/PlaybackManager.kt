/*
 * Drives one ExoPlayer through the life of a single audio ad and reports its progress to
 * subscribers through the callback lists. playAd builds and prepares the player, then uses the
 * current volume, the volume threshold and background mode to cancel, hold or start the ad. The
 * player listener fires the start callbacks once per ad id while no pause reason is active. Pause
 * reasons from the pause manager arrive through three lambdas registered in init and removed by
 * unsubscribeCallbacks. Each ending goes through releasePlayerAndQueueCompletion, which stores a
 * result, releases the player and only then resets the flags and invokes onAdPlaybackCompleted.
 */
package com.evtavio.sdk.managers

import android.content.Context

import androidx.lifecycle.Lifecycle
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import com.evtavio.sdk.data.enums.AdPlaybackResult
import com.evtavio.sdk.data.enums.InternalBannerSize
import com.evtavio.sdk.data.enums.PauseAdEnum
import com.evtavio.sdk.data.enums.Placement
import com.evtavio.sdk.data.models.InternalAudioAd
import com.evtavio.sdk.interfaces.managers.IAdPauseManager
import com.evtavio.sdk.interfaces.managers.IExoPlayerView
import com.evtavio.sdk.interfaces.managers.IPlaybackManager
import com.evtavio.sdk.interfaces.utility.IAMDebug
import com.evtavio.sdk.interfaces.utility.IExoPlayerBuilder
import com.evtavio.sdk.interfaces.utility.ILifecycleOwner
import com.evtavio.sdk.interfaces.utility.IMediaItem
import com.evtavio.sdk.repositories.SessionRepository
import com.evtavio.sdk.services.VolumeService
import com.evtavio.sdk.services.exceptionhandler.ErrorHandler
import com.evtavio.sdk.services.exceptionhandler.UnknownError

/**
 * Registers with pauseManager on construction, and those registrations stay until
 * unsubscribeCallbacks removes them.
 */
class PlaybackManager(
    private val exoPlayerView: IExoPlayerView,
    val amDebug: IAMDebug,
    private val lifecycleOwnerWrapper: ILifecycleOwner,
    private val exoPlayerBuilderWrapper: IExoPlayerBuilder,
    private val mediaItem: IMediaItem,
    private val pauseManager: IAdPauseManager,
    private val evtavioSettings: EvtavioSettings,
    private val sessionRepository: SessionRepository,
    private val volumeService: VolumeService,
    private val errorHandler: ErrorHandler
) : IPlaybackManager {
    /**
     * Index of the only media item set on the player; every seekTo uses it with the current
     * position.
     */
    private val mediaItemIndex = 0
    /**
     * Set just before play in playAd or in startPlayer and cleared only by playbackCompleted;
     * pausing, skipping, the start event and resuming all check it.
     */
    private var adHasBegunPlaying: Boolean = false
    /**
     * Lets skipAd skip before the skip time; set by onPauseReasonAdded and cleared by
     * playbackCompleted.
     */
    private var canSkipAd: Boolean = false
    /**
     * Result held between releasePlayerAndQueueCompletion and executePendingPlaybackCompletion, so
     * completion is reported only after the player is released; null means nothing is pending.
     */
    private var pendingPlaybackResult: AdPlaybackResult? = null

    /**
     * Stores the result first, because releasePlayer delivers any pending result right after
     * releasing the player.
     */
    private fun releasePlayerAndQueueCompletion(adPlaybackResult: AdPlaybackResult) {
        pendingPlaybackResult = adPlaybackResult
        releasePlayer()
    }

    /**
     * The ad from the last playAd; playbackCompleted keeps it so its id can be reported, and only
     * resetPlayer clears it.
     */
    internal var audioAd: InternalAudioAd? = null
    /**
     * True from playAd until playbackCompleted, even when building the player failed;
     * resumePausedAd starts the player if this or adHasBegunPlaying is set.
     */
    internal var adReadyToPlay: Boolean = false
    var isLifeCyclePaused = false
    override var onAdReadyToPlay: MutableList<(InternalAudioAd) -> Unit> = mutableListOf()
    override var onAdPlaybackStarted: MutableList<(InternalAudioAd) -> Unit> = mutableListOf()
    /**
     * Receives the result and the ad id, or an empty string when no ad is set.
     */
    override var onAdPlaybackCompleted: MutableList<(AdPlaybackResult, String) -> Unit> = mutableListOf()
    override var onAdPaused: MutableList<(PauseAdEnum) -> Unit> = mutableListOf()
    override var onAdResume: MutableList<() -> Unit> = mutableListOf()
    override var onPlayerReleased: MutableList<() -> Unit> = mutableListOf()
    /**
     * Built once per manager, so the same listener instance is added to each new player.
     */
    private val playbackStateListener: Player.Listener = playbackStateListener()
    /**
     * Set back to null by releasePlayer, so the next playAd builds a new player.
     */
    override var player: ExoPlayer? = null
    /**
     * Compared with volumeService.getCurrentVolume(); changed by updateVolumeThreshold.
     */
    override var volumeThresholdForCurrentAd: Float = 0.3f

    /* COMPANION BANNER PROPERTIES */
    private var bannerSize: InternalBannerSize = InternalBannerSize.NO_BANNER

    /**
     * Id of the ad whose start callbacks have run; non-empty together with adHasBegunPlaying marks
     * the ad as playing for stopAd, cancelAd and resumeAdInternal.
     */
    private var startEventSentAdId: String = ""

    /**
     * Removes the lambdas before stopAd, so the pause reason cleanup in playbackCompleted no
     * longer reaches this manager.
     */
    fun unsubscribeCallbacks() {
        pauseManager.onAllPauseReasonsRemoved.remove(onAllPauseReasonsRemoved)
        pauseManager.onFirstPauseReasonAdded.remove(onFirstPauseReasonAdded)
        pauseManager.onPauseReasonAdded.remove(onPauseReasonAdded)
        stopAd()
    }

    override fun playAd(context: Context, audioAd: InternalAudioAd) {
        initializePlayer(context, audioAd)
    }

    /**
     * An existing player is reused as is, without a new media item, so a second playAd before
     * release only updates audioAd and the banner size before the checks below.
     */
    private fun initializePlayer(context: Context, audioAd: InternalAudioAd) {
        this.audioAd = audioAd
        bannerSize = audioAd.companionBanner?.bannerSize ?: InternalBannerSize.NO_BANNER
        if (player == null) {
            try {
                // A failure here leaves player null, records the error and still falls through to
                // the readiness callbacks.
                player = exoPlayerBuilderWrapper.build(context).also { exoPlayer ->
                    exoPlayerView.setPlayer(exoPlayer)
                    exoPlayer.setMediaItem(getMediaItem(audioAd))
                    exoPlayer.seekTo(mediaItemIndex, currentPlaybackPosition())
                    exoPlayer.addListener(playbackStateListener)
                    exoPlayer.prepare()
                }
            } catch (e: Exception) {
                errorHandler.recordError(
                    UnknownError(
                        message = "PlaybackManager: exception while initializing player: ${e.message}"
                    ), audioAd.id
                )
                amDebug.log("An error occurred while initializing audio manager: ${e.message}")
            }
        }
        adReadyToPlay = true
        onAdReadyToPlay.forEach { it.invoke(audioAd) }
        when {
            // Example: volume 0.2 with threshold 0.3 in foreground mode cancels a skippable ad and
            // sends any other to pausePlayer, which does nothing while adHasBegunPlaying is still
            // false.
            volumeService.getCurrentVolume() < volumeThresholdForCurrentAd && !evtavioSettings.backgroundModeEnabled -> {
                when (audioAd.placement) {
                    Placement.SKIPPABLE -> {
                        cancelAd()
                    }
                    else -> {
                        pausePlayer(PauseAdEnum.PhoneVolumeLowered)
                    }
                }
            }
            // A non-zero position, possible only with a reused player, takes neither branch and
            // leaves playback as it is.
            currentPlaybackPosition() == 0L -> {
                // Cleared before the choice so a canceled ad does not start; play() sets it to
                // true again.
                player?.playWhenReady = false
                when {
                    // Reached with volume below the threshold only when background mode is on,
                    // because the first branch catches the foreground case. The ad has not begun,
                    // so it is canceled as in that case.
                    volumeService.getCurrentVolume() < volumeThresholdForCurrentAd && audioAd.placement == Placement.SKIPPABLE -> {
                        cancelAd()
                    }
                    else -> {
                        // Set before play() so the listener's state changes already see the ad as
                        // begun and can fire the start event.
                        adHasBegunPlaying = true
                        player?.play()
                    }
                }
            }
        }
    }

    /**
     * True only while a player exists with playWhenReady false; with no player it reports false.
     */
    internal val isPaused: Boolean
        get() {
            return if (player != null) {
                player?.playWhenReady == false
            } else false
        }

    /**
     * Seconds left, computed from millisecond values: duration 30000 and position 12500 give 17.5.
     */
    internal val timeRemaining: Float
        get() {
            return if (player != null) {
                (player!!.contentDuration - player!!.currentPosition) / 1000f
            } else 0f
        }

    /**
     * Milliseconds into the ad, or 0 with no player, which lets playAd treat a fresh player as a
     * start.
     */
    private fun currentPlaybackPosition(): Long {
        return player?.currentPosition ?: 0
    }

    /**
     * Does nothing until adHasBegunPlaying is true, so onAdPaused fires only for a begun ad.
     */
    internal fun pausePlayer(reason: PauseAdEnum = PauseAdEnum.PauseMethodCalled) {
        if (adHasBegunPlaying) {
            player?.pause()
            onAdPaused.forEach { it.invoke(reason) }
        }
    }

    /**
     * Seeks to the current position before play, and marks the ad as begun even if it was only
     * ready.
     */
    private fun startPlayer() {
        player?.let {
            it.seekTo(mediaItemIndex, currentPlaybackPosition())
            it.play()
            if (!adHasBegunPlaying) {
                adHasBegunPlaying = true
            }
        }
    }

    /**
     * Subscribers hear of the release before the player is released; an exception from them or
     * from release is recorded and leaves any pending result unreported until a later release.
     */
    internal fun releasePlayer() {
        try {
            notifyPlayerReleased()
            player?.let {
                it.release()
                player = null
            }
            executePendingPlaybackCompletion()
        } catch (e: Exception) {
            errorHandler.recordError(
                UnknownError(message = "PlaybackManager: exception while releasing player: ${e.message}"),
                audioAd?.id
            )
            amDebug.log("Caught exception while releasing exoPlayer: ${e.message}")
        }
    }

    /**
     * Clears the result after reporting it, so each result is reported once.
     */
    private fun executePendingPlaybackCompletion() {
        pendingPlaybackResult?.let {
            playbackCompleted(it)
            pendingPlaybackResult = null
        }
    }

    /**
     * Checks run in order; a begun skippable ad before the skip time with canSkipAd false passes
     * through every branch without a log.
     */
    internal fun skipAd() {
        try {
            when {
                !adHasBegunPlaying -> {
                    amDebug.log("Can't skip ad, there is no ad playing.")
                }
                // Also taken when audioAd is null.
                audioAd?.placement != Placement.SKIPPABLE -> {
                    amDebug.log("Can't skip a rewarded ad.")
                }
                // getTimeUntilSkipAppears() is compared directly with the position in
                // milliseconds; canSkipAd bypasses the time.
                currentPlaybackPosition() >= sessionRepository.getTimeUntilSkipAppears() || canSkipAd -> {
                    releasePlayerAndQueueCompletion(AdPlaybackResult.SKIPPED)
                }
            }
        } catch (e: Exception) {
            amDebug.log("An error occurred while skipping the ad: ${e.message}")
            errorHandler.recordError(
                UnknownError(message = e.message),
                audioAd?.id
            )
        }
    }

    /**
     * A begun ad whose start event went out ends as STOPPED; anything else goes to cancelAd, which
     * only logs when no ad is set.
     */
    internal fun stopAd() {
        if (adHasBegunPlaying && startEventSentAdId.isNotEmpty()) {
            releasePlayerAndQueueCompletion(AdPlaybackResult.STOPPED)
        } else {
            cancelAd()
        }
    }

    internal fun cancelAd() {
        // An ad counts as playing once its start event was sent; one that has begun without it,
        // for example while a pause reason is active, can still be canceled.
        when {
            audioAd == null -> amDebug.print("Can't cancel ad, there is no ad ready to play.")
            adHasBegunPlaying && startEventSentAdId.isNotEmpty() -> amDebug.print("Can't cancel ad, the ad is already playing.")
            else -> {
                releasePlayerAndQueueCompletion(AdPlaybackResult.CANCELED)
            }
        }
    }

    /**
     * Reads the manager's fields at call time, so it follows whichever ad is current.
     */
    private fun playbackStateListener() = object : Player.Listener {
        override fun onPlayerError(error: PlaybackException) {
            super.onPlayerError(error)
            errorHandler.recordError(
                UnknownError(
                    message = "PlaybackManager: exception while exoPlayer error: ${error.message} error code: ${error.errorCode}"
                ), audioAd?.id
            )
            // A player error ends the ad as FAILED through the same release path as the other
            // results.
            releasePlayerAndQueueCompletion(AdPlaybackResult.FAILED)
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                // Each non-ended state re-applies the lifecycle hold and retries the start event,
                // so a start held back by a pause reason can fire on a later state change once no
                // reason remains.
                Player.STATE_BUFFERING,
                Player.STATE_READY,
                Player.STATE_IDLE -> {
                    try {
                        if (!evtavioSettings.backgroundModeEnabled) {
                            // Stops playback directly through playWhenReady, so no onAdPaused
                            // callback fires for a lifecycle hold.
                            val isStarted = lifecycleOwnerWrapper.currentState.isAtLeast(Lifecycle.State.STARTED)
                            if (!isStarted || isLifeCyclePaused) {
                                player?.playWhenReady = false
                            }
                        }
                        // The start event fires once per ad id; startEventSentAdId keeps that id
                        // until playbackCompleted clears it.
                        if (!pauseManager.hasPauseReasons && adHasBegunPlaying && !isStartEventSentFor(audioAd?.id)) {
                            amDebug.log("Ad playback started.")
                            audioAd?.let {
                                onAdPlaybackStarted.forEach { callback ->
                                    callback.invoke(it)
                                }
                            }
                            setStartEventSentAdId(audioAd?.id)
                        }
                    } catch (e: Exception) {
                        errorHandler.recordError(
                            UnknownError(
                                message = "PlaybackManager: exception while exoPlayer state changed: ${e.message}"
                            ), audioAd?.id
                        )
                        amDebug.log("Caught exception while exoPlayer state changed ${e.message}")
                    }
                }
                // The first call runs with no result pending; the second releases nothing more and
                // reports FINISHED, and onPlayerReleased subscribers run on both calls.
                Player.STATE_ENDED -> {
                    releasePlayer()
                    releasePlayerAndQueueCompletion(AdPlaybackResult.FINISHED)
                }
            }
        }
    }

    /**
     * A null id is stored as an empty string, which the isNotEmpty checks treat as no start event
     * sent.
     */
    private fun setStartEventSentAdId(id: String?) {
        startEventSentAdId = id ?: ""
    }

    private fun isStartEventSentFor(id: String?): Boolean = startEventSentAdId == id

    /**
     * Also starts an ad that is ready but not yet begun, which marks it begun.
     */
    private fun resumePausedAd() {
        isLifeCyclePaused = false
        if (adHasBegunPlaying || adReadyToPlay) {
            startPlayer()
        }
    }

    /**
     * Flags are reset before the pause reason is removed and before subscribers run, so resume
     * logic reached from here finds no begun or ready ad to restart.
     */
    private fun playbackCompleted(adPlaybackResult: AdPlaybackResult) {
        adHasBegunPlaying = false
        canSkipAd = false
        adReadyToPlay = false
        setStartEventSentAdId(null)
        // Only PauseMethodCalled is cleared; other pause reasons stay with the pause manager.
        if (pauseManager.hasPauseReason(PauseAdEnum.PauseMethodCalled)) {
            pauseManager.removePauseReason(PauseAdEnum.PauseMethodCalled)
        }
        // FAILED and any other result reach the subscribers without a log line here.
        when (adPlaybackResult) {
            AdPlaybackResult.CANCELED -> amDebug.log("Ad canceled.")
            AdPlaybackResult.STOPPED -> amDebug.log("Ad stopped.")
            AdPlaybackResult.SKIPPED -> amDebug.log("Ad skipped.")
            AdPlaybackResult.FINISHED -> amDebug.log("Ad finished.")
            else -> {}
        }
        onAdPlaybackCompleted.forEach { it.invoke(adPlaybackResult, audioAd?.id ?: "") }
    }

    private fun notifyPlayerReleased() {
        onPlayerReleased.forEach { it.invoke() }
    }

    /**
     * A pause requested while nothing plays is withdrawn at once. For a begun skippable ad under
     * the volume threshold, any new pause reason skips the ad instead, with canSkipAd letting
     * skipAd ignore the skip time.
     */
    private val onPauseReasonAdded: (PauseAdEnum) -> Unit = { pauseReason ->
        try {
            when {
                pauseReason == PauseAdEnum.PauseMethodCalled && !adHasBegunPlaying -> {
                    pauseManager.removePauseReason(PauseAdEnum.PauseMethodCalled)
                    amDebug.log("Can't pause ad, no ad is playing.")
                }
                audioAd != null -> {
                    if (audioAd?.placement == Placement.SKIPPABLE && volumeService.getCurrentVolume() < volumeThresholdForCurrentAd && adHasBegunPlaying) {
                        canSkipAd = true
                        skipAd()
                    }
                }
            }
        } catch (e: Exception) {
            errorHandler.recordError(
                UnknownError(message = "PlaybackManager: exception while pausing ad: ${e.message}"),
                audioAd?.id
            )
            amDebug.log("Caught exception while pausing ad: ${e.message}")
        }
    }

    /**
     * Only invokes the resume callbacks; the player itself is restarted by resumePausedAd.
     */
    private fun resumeAdInternal() {
        if ((evtavioSettings.backgroundModeEnabled ||
                    lifecycleOwnerWrapper.currentState.isAtLeast(Lifecycle.State.STARTED)) &&
            adHasBegunPlaying && startEventSentAdId.isNotEmpty()
        ) {
            onAdResume.forEach { it.invoke() }
        }
    }

    /**
     * Invoked for the first reason only, so later reasons do not reach pausePlayer from here.
     */
    private val onFirstPauseReasonAdded: (PauseAdEnum) -> Unit = { pauseAdEnum ->
        if (adHasBegunPlaying) {
            try {
                // A skippable ad with the volume below the threshold is not paused here
                if (audioAd?.placement != Placement.SKIPPABLE || !(volumeService.getCurrentVolume() < volumeThresholdForCurrentAd)) {
                    amDebug.print("Ad is paused, reason: $pauseAdEnum.")
                    pausePlayer(pauseAdEnum)
                }
            } catch (e: Exception) {
                errorHandler.recordError(
                    UnknownError(message = "PlaybackManager: exception while pausing ad: ${e.message}"),
                    audioAd?.id
                )
                amDebug.log("Caught exception while pausing ad: ${e.message}")
            }
        }
    }

    /**
     * resumeAdInternal runs first, so resume subscribers hear of it before startPlayer seeks and
     * plays.
     */
    private val onAllPauseReasonsRemoved: () -> Unit = {
        if (adHasBegunPlaying) {
            amDebug.print("Ad is resumed.")
        }
        try {
            resumeAdInternal()
            resumePausedAd()
        } catch (e: Exception) {
            errorHandler.recordError(
                UnknownError(message = "PlaybackManager: exception while resuming ad: ${e.message}"),
                audioAd?.id
            )
            amDebug.log("Caught exception while resuming ad: ${e.message}")
        }
    }

    /**
     * The three lambdas are declared above this block, so they are already initialized when added.
     */
    init {
        pauseManager.onAllPauseReasonsRemoved.add(onAllPauseReasonsRemoved)
        pauseManager.onFirstPauseReasonAdded.add(onFirstPauseReasonAdded)
        pauseManager.onPauseReasonAdded.add(onPauseReasonAdded)
    }

    /**
     * A null placement leaves the threshold unchanged. Background mode uses one threshold for all
     * placements; otherwise skippable ads get their own and every other placement the rewarded
     * one.
     */
    fun updateVolumeThreshold(placement: Placement?) {
        placement?.let {
            if (evtavioSettings.backgroundModeEnabled) {
                volumeThresholdForCurrentAd = sessionRepository.getBackgroundVolumeThreshold()
            } else {
                volumeThresholdForCurrentAd = if (placement == Placement.SKIPPABLE) {
                    sessionRepository.getSkippableVolumeThreshold()
                } else {
                    sessionRepository.getRewardedVolumeThreshold()
                }
            }
        }
    }

    /**
     * The ad duration is multiplied by 1000 before being passed, so 30 becomes 30000.
     */
    private fun getMediaItem(audioAd: InternalAudioAd): MediaItem {
        val duration = audioAd.duration.toLong() * 1000
        return mediaItem.fromUriWithDuration(audioAd.audioClip, duration)
    }

    /**
     * Clears only the ad; flags and the player are left to playbackCompleted and releasePlayer.
     */
    fun resetPlayer() {
        audioAd = null
    }
}
