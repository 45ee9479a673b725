/*
 * Relays SDK events to public IEvtavioCallback observers. On construction it adds its own lambdas
 * to the event lists of AdManager, IPlaybackManager and ClickthroughManager, each of which may be
 * null and then contributes no events. Those lambdas turn playback start, pause, resume, cycle
 * status, cycle failure and clicks into observer calls. Initialization status is pushed separately
 * through fireOnSDKInitializedCallback and cached so that later subscribers also get it, while
 * unsubscribeInternalCallbacks detaches the lambdas again.
 */
package com.evtavio.sdk.managers

import com.evtavio.sdk.data.callbacks.AdPlaybackStatus
import com.evtavio.sdk.data.callbacks.EvtavioAdData
import com.evtavio.sdk.data.callbacks.EvtavioAdEcpm
import com.evtavio.sdk.data.enums.FailureReason
import com.evtavio.sdk.data.enums.InitializationStatus
import com.evtavio.sdk.data.enums.PauseAdEnum
import com.evtavio.sdk.data.models.EvtavioBannerData
import com.evtavio.sdk.data.models.InternalAudioAd
import com.evtavio.sdk.interfaces.managers.IEvtavioCallback
import com.evtavio.sdk.interfaces.managers.IPlaybackManager
import com.evtavio.sdk.interfaces.utility.IAMDebug
import com.evtavio.sdk.utility.AdUnitUtility

internal class CallbackManager(
    private val amDebug: IAMDebug,
    private val playbackManager: IPlaybackManager?,
    private val adManager: AdManager?,
    private val evtavioSettings: EvtavioSettings,
    private val clickthroughManager: ClickthroughManager?,
) {
    /**
     * Plain list, so events reach observers in subscription order; adding the same observer twice
     * delivers every event to it twice, and each removal drops only one occurrence.
     */
    private val publicCallbacks = mutableListOf<IEvtavioCallback>()

    /**
     * Null until the first fireOnSDKInitializedCallback; after that it holds the latest status,
     * which is replayed to new subscribers.
     */
    private var lastInitializationStatus: InitializationStatus? = null

    /**
     * Shared by the cycle-status, pause, resume and failure paths, so every status change carries
     * the adSequence read from adManager at call time, or null when adManager is null.
     */
    private var onAdCycleStatusChanged: ((status: AdPlaybackStatus) -> Unit) = { status ->
        val adSequence = adManager?.adSequence

        publicCallbacks.forEach { observer ->
            observer.onAdPlaybackStatusChanged(adSequence, status)
        }
    }

    internal fun subscribePublicCallback(observer: IEvtavioCallback) {
        publicCallbacks.add(observer)
        // Only the new observer gets the replay; if no status has been reported yet, nothing is
        // sent and the observer waits for fireOnSDKInitializedCallback.
        lastInitializationStatus?.let {
            try {
                observer.onSDKInitialized(it)
            } catch (e: Exception) {
                amDebug.log("Caught error while invoking delayed (publicCallback.onSDKInitialized): $e")
            }
        }
    }

    internal fun unsubscribeCallbacks(observer: IEvtavioCallback) {
        publicCallbacks.remove(observer)
    }

    internal fun unsubscribeInternalCallbacks() {
        // Removal matches the exact lambda instances added in init, so these fields must keep
        // those same instances for the detach to take effect.
        adManager?.onAdCycleStatusChanged?.remove(onAdCycleStatusChanged)
        adManager?.onAdCycleFail?.remove(onAdFailed)

        playbackManager?.onAdPlaybackStarted?.remove(onAdPaid)
        playbackManager?.onAdPaused?.remove(adPausedListener)
        playbackManager?.onAdResume?.remove(adResumeListener)

        clickthroughManager?.onClickthroughPerformed?.remove(clickthroughPerformedListener)
    }

    fun fireOnSDKInitializedCallback(status: InitializationStatus) {
        // Stored before notifying, so an observer that subscribes afterwards receives the same
        // status.
        lastInitializationStatus = status
        // Each observer has its own try, so an exception from one does not skip the others.
        publicCallbacks.forEach { observer ->
            try {
                observer.onSDKInitialized(status)
            } catch (e: Exception) {
                amDebug.log("Caught error while invoking (publicCallback.onSDKInitialized): $e")
            }
        }
    }

    /**
     * Observers see the PAUSED status first, then the pause reason.
     */
    private val adPausedListener: ((pauseAdEnum: PauseAdEnum) -> Unit) = { pauseAdEnum ->
        onAdCycleStatusChanged.invoke(AdPlaybackStatus.PAUSED)

        publicCallbacks.forEach { observer ->
            observer.onAdPlaybackPaused(pauseAdEnum)
        }
    }

    /**
     * Resume only reports a status change; there is no separate resume callback.
     */
    private val adResumeListener: (() -> Unit) = {
        onAdCycleStatusChanged.invoke(AdPlaybackStatus.RESUMED)
    }

    private val onAdPaid: ((internalAudioAd: InternalAudioAd) -> Unit) = { internalAudioAd ->
        val cpm = internalAudioAd.cpm
        if (cpm.value > 0f) {
            publicCallbacks.forEach { observer ->
                observer.onAdPaid(
                    EvtavioAdEcpm(
                        adUnit = AdUnitUtility.internalAudioAdToAdUnit(internalAudioAd),
                        adId = internalAudioAd.id,
                        cpm = cpm.value / 1_000_000,
                        currency = cpm.currency.name
                    )
                )
            }
        }

        if (evtavioSettings.backgroundModeEnabled && adManager?.adSequence != null) {
            // Sent only when background mode is on and adManager has a sequence, independent of
            // the cpm check, so an ad with zero cpm can still produce onAdDataAvailable.
            publicCallbacks.forEach { observer ->
                observer.onAdDataAvailable(
                    EvtavioAdData(
                        adUnit = AdUnitUtility.internalAudioAdToAdUnit(internalAudioAd),
                        adId = internalAudioAd.id,
                        banner = internalAudioAd.companionBanner.let {
                            // A missing companion banner yields banner = null rather than an empty
                            // EvtavioBannerData.
                            it?.let {
                                EvtavioBannerData(
                                    backupImage = it.backupBanner,
                                    imageUrl = it.image,
                                    clickThroughUrl = it.clickThroughUrl
                                )
                            }
                        }
                    )
                )
            }
        }
    }

    /**
     * A null adUnitId means no observer receives onAdClicked.
     */
    private val clickthroughPerformedListener: ((adUnitId: String?) -> Unit) = { adUnitId ->
        publicCallbacks.forEach { observer ->
            if (adUnitId != null) observer.onAdClicked(adUnitId)
        }
    }

    /**
     * Reports FAILED through the shared status path before the failure itself; a null adUnitId
     * reaches observers as an empty string.
     */
    private val onAdFailed: ((adUnitId: String?, failureReason: FailureReason) -> Unit) =
        { adUnitId, failureReason ->
            onAdCycleStatusChanged.invoke(AdPlaybackStatus.FAILED)

            publicCallbacks.forEach { observer ->
                observer.onAdFailed(adUnitId ?: "", failureReason)
            }
        }

    // Registered after all listeners above have been initialized
    init {
        adManager?.onAdCycleStatusChanged?.add(onAdCycleStatusChanged)
        adManager?.onAdCycleFail?.add(onAdFailed)

        playbackManager?.onAdPlaybackStarted?.add(onAdPaid)
        playbackManager?.onAdPaused?.add(adPausedListener)
        playbackManager?.onAdResume?.add(adResumeListener)

        clickthroughManager?.onClickthroughPerformed?.add(clickthroughPerformedListener)
    }
}
