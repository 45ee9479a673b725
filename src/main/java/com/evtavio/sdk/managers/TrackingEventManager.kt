/*
 * Turns callbacks from the playback, progress, banner and clickthrough managers into tracking
 * events, passes each event to local listeners and sends one request per tracking URL of the
 * current ad. The listeners are registered in init and removed by unsubscribeCallbacks. The ad
 * whose URLs are used is stored when it becomes ready to play and cleared after a completion
 * event. Every event goes through fireTrackingEvent, which drops an event equal to the one fired
 * just before it, and each request runs in its own IO coroutine.
 */
package com.evtavio.sdk.managers

import android.view.View
import com.evtavio.sdk.data.enums.AdPlaybackResult
import com.evtavio.sdk.data.enums.PauseAdEnum
import com.evtavio.sdk.data.enums.Placement
import com.evtavio.sdk.data.enums.TrackingEvent
import com.evtavio.sdk.data.models.CompanionBanner
import com.evtavio.sdk.data.models.InternalAudioAd
import com.evtavio.sdk.data.network.RemoteDataSource
import com.evtavio.sdk.interfaces.managers.ITrackingEventManager
import com.evtavio.sdk.interfaces.utility.ISafeCall
import com.evtavio.sdk.repositories.SessionRepository
import com.evtavio.sdk.utility.ApplicationUtility
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class TrackingEventManager(
        val evtavioSettings: EvtavioSettings,
        private val clickthroughManager: ClickthroughManager,
        private val playbackProgressTracker: PlaybackProgressTracker,
        private val networkModule: NetworkModule,
        private val playbackManager: PlaybackManager,
        private val uiManager: UiManager,
        private val sessionRepository: SessionRepository
) : ISafeCall, ITrackingEventManager {

    /**
     * Set by adReadyToPlayListener and read by getTrackingUrls. While it is null, events still
     * reach onTrackingEventFired but no requests are sent. It is reset to null after Stopped,
     * Cancel, Complete or Skip.
     */
    private var internalAudioAd: InternalAudioAd? = null

    /**
     * Holds the last fired event so that an immediate repeat is dropped. Stopped and Cancel never
     * stay here, and a playback start clears it.
     */
    private var previousTrackingEvent: TrackingEvent? = null

    override var onTrackingEventFired: MutableList<(TrackingEvent) -> Unit> = mutableListOf()

    /**
     * Only the companion banner argument is used; the views and the ad are ignored.
     */
    private val bannerDisplayedListener: (CompanionBanner?, View?, InternalAudioAd?, View?, View?, View?, View?, View?) -> Unit
            = { companionBanner: CompanionBanner?, _: View?, _: InternalAudioAd?, _: View?, _: View?, _: View?, _: View?, _: View? ->
        onBannerImageDisplayed(companionBanner)
    }

    /**
     * Start is fired before Impression. Clearing the previous event first means a Start left over
     * from an earlier ad cannot suppress this ad's Start.
     */
    private val adPlaybackStartedListener: (InternalAudioAd) -> Unit = {
        previousTrackingEvent = null
        onTrackingEventReceived(TrackingEvent.Start)
        onTrackingEventReceived(TrackingEvent.Impression)
    }

    private val adPlaybackCompletedListener: (AdPlaybackResult, String) -> Unit
            = { adPlaybackResult: AdPlaybackResult, _: String ->
        fireAdPlaybackCompleted(adPlaybackResult)
    }

    private val adResumeListener: () -> Unit = {
        onTrackingEventReceived(TrackingEvent.Resume)
    }

    private val adPausedListener: (PauseAdEnum) -> Unit = { pauseAdType ->
        fireAdPausedTrackingEvent(pauseAdType)
    }

    private val playerProgressUpdateListener: (TrackingEvent) -> Unit = { trackingEvent ->
        onTrackingEventReceived(trackingEvent)
    }

    /**
     * The clickthrough argument is ignored; every clickthrough maps to the same event.
     */
    private val clickthroughPerformedListener: (String?) -> Unit = {
        onTrackingEventReceived(TrackingEvent.Clickthrough)
    }

    private val adReadyToPlayListener: (InternalAudioAd) -> Unit = { audioAd ->
        internalAudioAd = audioAd
    }

    /**
     * The listeners are stored in fields so that unsubscribeCallbacks can remove the same lambda
     * instances added here.
     */
    init {
        uiManager.onBannerDisplayed.add(bannerDisplayedListener)
        playbackManager.onAdPlaybackStarted.add(adPlaybackStartedListener)
        playbackManager.onAdPlaybackCompleted.add(adPlaybackCompletedListener)
        playbackManager.onAdResume.add(adResumeListener)
        playbackManager.onAdPaused.add(adPausedListener)
        playbackProgressTracker.onPlayerProgressUpdate.add(playerProgressUpdateListener)
        clickthroughManager.onClickthroughPerformed.add(clickthroughPerformedListener)
        playbackManager.onAdReadyToPlay.add(adReadyToPlayListener)
    }

    fun unsubscribeCallbacks() {
        uiManager.onBannerDisplayed.remove(bannerDisplayedListener)
        playbackManager.onAdPlaybackStarted.remove(adPlaybackStartedListener)
        playbackManager.onAdPlaybackCompleted.remove(adPlaybackCompletedListener)
        playbackManager.onAdResume.remove(adResumeListener)
        playbackManager.onAdPaused.remove(adPausedListener)
        playbackProgressTracker.onPlayerProgressUpdate.remove(playerProgressUpdateListener)
        clickthroughManager.onClickthroughPerformed.remove(clickthroughPerformedListener)
        playbackManager.onAdReadyToPlay.remove(adReadyToPlayListener)
    }

    private fun fireAdPausedTrackingEvent(pauseAdEnum: PauseAdEnum) {
        // A pause with no current ad in the playback manager is not reported.
        if (playbackManager.audioAd == null) return
        // For a skippable placement, a pause caused by the phone volume being lowered is not
        // reported.
        if (playbackManager.audioAd?.placement == Placement.SKIPPABLE && pauseAdEnum == PauseAdEnum.PhoneVolumeLowered) return
        // Fired asynchronously on the main thread, so Pause is fired after this method returns.
        CoroutineScope(Dispatchers.Main).launch {
            fireTrackingEvent(TrackingEvent.Pause)
        }
    }

    // Maps the playback result to the tracking event it should fire
    private fun fireAdPlaybackCompleted(adPlaybackResult: AdPlaybackResult) {
        // Only these four results produce an event. FINISHED gives Complete, and each of the
        // others clears internalAudioAd once fired.
        when (adPlaybackResult) {
            AdPlaybackResult.FINISHED -> {
                onTrackingEventReceived(TrackingEvent.Complete)
            }
            AdPlaybackResult.SKIPPED -> {
                onTrackingEventReceived(TrackingEvent.Skip)
            }
            AdPlaybackResult.STOPPED -> {
                onTrackingEventReceived(TrackingEvent.Stopped)
            }
            AdPlaybackResult.CANCELED -> {
                onTrackingEventReceived(TrackingEvent.Cancel)
            }
            // No tracking events should be fired for other results
            else -> {
                return
            }
        }
    }

    private fun onBannerImageDisplayed(companionBanner: CompanionBanner?) {
        // A banner whose backupBanner flag is null or false counts as displayed; a null banner
        // fires nothing.
        if (companionBanner != null && companionBanner.backupBanner != true) {
            onTrackingEventReceived(TrackingEvent.BannerView)
        }
    }

    private fun onTrackingEventReceived(trackingEvent: TrackingEvent) {
        fireTrackingEvent(trackingEvent)
    }

    private fun fireTrackingEvent(trackingEvent: TrackingEvent) {
        // If the current event is equal to one we've already fired, then stop this logic from executing again.
        if (trackingEvent == previousTrackingEvent) return

        // Listeners are notified before the ad is checked, so they receive events even when no
        // URLs exist.
        notifyTrackingEventListeners(trackingEvent)
        // Must come after the duplicate check above so that check compares against the event
        // before this one.
        updatePreviousTrackingEvent(trackingEvent)
        // We split our URL to create a valid baseURL and a path for retrofit
        getTrackingUrls(trackingEvent)?.forEach {
            // Each URL is split into a base URL and a path, because the request needs them
            // separately.
            val (baseURL, path) = ApplicationUtility.splitURL(it)
            CoroutineScope(Dispatchers.IO).launch {
                doFireTrackingEvent(baseURL, path)
            }
        }
        // This runs after the requests are launched, so the URLs for this completion event are
        // already read and only later events lose the ad.
        if (isPlaybackCompletionEvent(trackingEvent)) {
            internalAudioAd = null
        }
    }

    private fun notifyTrackingEventListeners(trackingEvent: TrackingEvent) {
        onTrackingEventFired.forEach { it(trackingEvent) }
    }

    private fun updatePreviousTrackingEvent(trackingEvent: TrackingEvent) {
        when (trackingEvent) {
            // Clearing the previous event on Stopped or Cancel lets a second Stopped or Cancel in
            // a row fire again.
            TrackingEvent.Stopped,
            TrackingEvent.Cancel -> previousTrackingEvent = null
            else -> previousTrackingEvent = trackingEvent
        }
    }

    /**
     * Runs through safeApiCall from ISafeCall. It returns null without a request when no API key
     * is set. A new API is built for each request, using the session's request timeout.
     */
    private suspend fun doFireTrackingEvent(baseUrl: String, pathUrl: String) = safeApiCall {
        if (evtavioSettings.apiKey == null) return@safeApiCall null
        val api = networkModule.provideAdsApi(
                remoteDataSource = RemoteDataSource(baseUrl),
                requestTimeout = sessionRepository.requestTimeout
        )
        return@safeApiCall api.sendPlaybackIntervalEvents(pathUrl)
    }

    private fun getTrackingUrls(eventType: TrackingEvent): List<String>? {
        // Without a stored ad there are no URLs. BannerView and Clickthrough read the nullable
        // banner tracking data, so they also yield null when the ad has none.
        val internalAudioAd = internalAudioAd ?: return null
        return when (eventType) {
            TrackingEvent.Stopped -> internalAudioAd.audioTrackingEvents.stop
            TrackingEvent.Cancel -> internalAudioAd.audioTrackingEvents.cancel
            TrackingEvent.Impression -> internalAudioAd.audioTrackingEvents.impression
            TrackingEvent.Start -> internalAudioAd.audioTrackingEvents.start
            TrackingEvent.BannerView -> internalAudioAd.bannerTrackingEvents?.impression
            TrackingEvent.FirstQuartile -> internalAudioAd.audioTrackingEvents.firstQuartile
            TrackingEvent.Midpoint -> internalAudioAd.audioTrackingEvents.midpoint
            TrackingEvent.ThirdQuartile -> internalAudioAd.audioTrackingEvents.thirdQuartile
            TrackingEvent.Complete -> internalAudioAd.audioTrackingEvents.complete
            TrackingEvent.Pause -> internalAudioAd.audioTrackingEvents.pause
            TrackingEvent.Resume -> internalAudioAd.audioTrackingEvents.resume
            TrackingEvent.Skip -> internalAudioAd.audioTrackingEvents.skip
            TrackingEvent.Clickthrough -> internalAudioAd.bannerTrackingEvents?.click
        }
    }

    // Helper function to check if the event is one which announces a Playback Completion Event
    private fun isPlaybackCompletionEvent(event: TrackingEvent): Boolean {
        // These are the same four events that fireAdPlaybackCompleted maps from playback results.
        return when (event) {
            TrackingEvent.Stopped,
            TrackingEvent.Cancel,
            TrackingEvent.Complete,
            TrackingEvent.Skip -> true
            else -> false
        }
    }
}
