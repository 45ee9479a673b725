/*
 * Covers the setup result, per-ad data and payment, clicks, failures, pauses with their reason,
 * and changes in playback status.
 */
package com.evtavio.sdk.interfaces.managers

import com.evtavio.sdk.data.callbacks.AdPlaybackStatus
import com.evtavio.sdk.data.callbacks.EvtavioAdData
import com.evtavio.sdk.data.callbacks.EvtavioAdEcpm
import com.evtavio.sdk.data.callbacks.EvtavioAdSequence
import com.evtavio.sdk.data.enums.FailureReason
import com.evtavio.sdk.data.enums.InitializationStatus
import com.evtavio.sdk.data.enums.PauseAdEnum

/**
 * The SDK's public callbacks, registered with EvtavioPlugin.setCallbacks.
 */
interface IEvtavioCallback {
    fun onAdDataAvailable(adData: EvtavioAdData)
    fun onAdClicked(adUnitId: String)
    fun onAdFailed(adUnitId: String, failureReason: FailureReason)
    /**
     * Carries the eCPM of a paid ad together with its ad unit and ad id.
     */
    fun onAdPaid(evtavioAdEcpm: EvtavioAdEcpm)
    fun onAdPlaybackPaused(pauseReason: PauseAdEnum)
    fun onSDKInitialized(status: InitializationStatus)
    /**
     * adSequence is nullable, so an implementation must handle a status that arrives with no
     * sequence attached.
     */
    fun onAdPlaybackStatusChanged(adSequence: EvtavioAdSequence?, status: AdPlaybackStatus)
}
