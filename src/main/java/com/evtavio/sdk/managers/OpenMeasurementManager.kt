/*
 * Construction starts the service and subscribes two stored lambdas. The banner listener opens a
 * session once both an ad and a banner view are given. The tracking listener records events during
 * a session and queues them otherwise.
 */
package com.evtavio.sdk.managers

import android.content.Context
import android.view.View
import com.evtavio.sdk.data.enums.Placement
import com.evtavio.sdk.data.enums.TrackingEvent
import com.evtavio.sdk.data.models.CompanionBanner
import com.evtavio.sdk.data.models.InternalAudioAd
import com.evtavio.sdk.interfaces.utility.IAMDebug
import com.evtavio.sdk.repositories.SessionRepository
import com.evtavio.sdk.services.exceptionhandler.ErrorHandler
import com.evtavio.sdk.services.exceptionhandler.UnknownError
import com.evtavio.sdk.services.openmeasurement.OpenMeasurementService
import com.evtavio.sdk.services.openmeasurement.util.AdFormat

/**
 * Runs one Open Measurement session per ad: it starts when the ad's banner is displayed, records
 * the ad's tracking events (those fired before the banner showed, such as Start and Impression,
 * once it starts), and ends with stopMeasurement.
 */
internal class OpenMeasurementManager(
    context: Context,
    private val amDebug: IAMDebug,
    private val trackingEventManager: TrackingEventManager,
    private val openMeasurementService: OpenMeasurementService,
    private val sessionRepository: SessionRepository,
    private val uiManager: UiManager,
    private val errorHandler: ErrorHandler,
    sdkVersion: String
) {
    /**
     * Float divisor, so each skip timing divides into a Float.
     */
    private val milliToSeconds = 1000f
    /**
     * True only between a started session and stopMeasurement; it decides whether an event is
     * recorded or queued.
     */
    private var isMeasuring = false
    /**
     * Cleared after a start attempt that does not throw, and on stop.
     */
    private val eventsBeforeMeasurement = mutableListOf<TrackingEvent>()

    /**
     * Kept in a field so unsubscribeCallbacks can remove the same lambda instance; a missing ad or
     * banner view skips measurement.
     */
    private val bannerDisplayedListener: (CompanionBanner?, View?, InternalAudioAd?, View?, View?, View?, View?, View?) -> Unit =
        { companionBanner, bannerView, audioAd, skipButton, countdownText, adProgressBar, reportButton, infoIcon ->
            if (audioAd != null && bannerView != null) {
                // A null banner counts as not a backup banner, because comparing null with true is
                // false.
                startMeasurement(audioAd, bannerView, companionBanner?.backupBanner == true, skipButton, countdownText, adProgressBar, reportButton, infoIcon)
            }
        }

    /**
     * Events fired before any banner, or after stopMeasurement, land in the queue.
     */
    private val trackingEventListener: (TrackingEvent) -> Unit = { trackingEvent ->
        if (isMeasuring) {
            openMeasurementService.recordEvent(trackingEvent.ordinal)
        } else {
            eventsBeforeMeasurement.add(trackingEvent)
        }
    }

    init {
        // A failed start is only logged; the listeners below are registered anyway.
        if (!openMeasurementService.start(sdkVersion)) {
            amDebug.log("Open Measurement failed to start.")
        }
        uiManager.onBannerDisplayed.add(bannerDisplayedListener)
        trackingEventManager.onTrackingEventFired.add(trackingEventListener)
    }

    private fun startMeasurement(
        audioAd: InternalAudioAd,
        bannerView: View,
        isBackupBanner: Boolean,
        skipButton: View?,
        countdownText: View?,
        adProgressBar: View?,
        reportButton: View?,
        infoIcon: View?
    ) {
        try {
            // Verification entries are registered one by one before the session is started.
            audioAd.verification.forEach {
                openMeasurementService.registerVerificationNode(it.vendor, it.resource, it.parameters)
            }
            // Any placement other than SKIPPABLE, BACKGROUND included, is measured as rewarded.
            val adFormat = if (audioAd.placement == Placement.SKIPPABLE) AdFormat.skippable else AdFormat.rewarded
            // The skip timings are passed in seconds, so a time-until-skip of 5000 becomes 5.0;
            // the ad duration is passed unchanged.
            val started = openMeasurementService.startMeasurement(
                audioAd.duration,
                adFormat.ordinal,
                sessionRepository.getTimeUntilSkipAppears() / milliToSeconds,
                sessionRepository.getMinAdDurationForSkipButtonToAppear() / milliToSeconds,
                bannerView,
                sessionRepository.omImpressionDelay,
                skipButton,
                countdownText,
                adProgressBar,
                reportButton,
                infoIcon,
                isBackupBanner
            )
            // Queued events replay in the order they fired, for example Start and then Impression.
            if (started) {
                isMeasuring = true
                eventsBeforeMeasurement.forEach { openMeasurementService.recordEvent(it.ordinal) }
            } else {
                // When the session is refused, the queue is still cleared below, so those events
                // are never recorded.
                amDebug.log("Open Measurement session did not start.")
            }
            eventsBeforeMeasurement.clear()
        } catch (e: Exception) {
            // Any exception is reported with the ad's id instead of propagating into the UiManager
            // callback that triggered it.
            errorHandler.recordError(
                UnknownError(message = "OpenMeasurementManager: failed to start measurement: ${e.message}"),
                audioAd.id
            )
        }
    }

    /**
     * Resets the state before ending the service session, so events fired from here on queue for
     * the next ad.
     */
    fun stopMeasurement() {
        isMeasuring = false
        eventsBeforeMeasurement.clear()
        openMeasurementService.stopMeasurement()
    }

    /**
     * Removes the same lambda instances added in init; after this the manager receives no banner
     * or tracking callbacks.
     */
    fun unsubscribeCallbacks() {
        uiManager.onBannerDisplayed.remove(bannerDisplayedListener)
        trackingEventManager.onTrackingEventFired.remove(trackingEventListener)
    }
}
