package com.evtavio.sdk.managers

import com.evtavio.sdk.data.requests.TrackingPreference

/**
 * The SDK's settings, shared by every manager. The signal flags are kept consistent with each
 * other by OutGoingSignalsGranularControlManager; the tracking preference and the id rules follow
 * from them.
 */
class EvtavioSettings {
    var bundleId: String? = null
    var apiKey: String? = null
    var backgroundModeEnabled = false
    var sendGeoLocation = false
    var sendAdvertisingId = true
    var sendAndroidIdAsFallback = false
    var doNotSendAnyDeviceIdsForNonConsentedUsers = false
    var onlySendContextualSignals = false

    val trackingPreference: TrackingPreference
        get() = when {
            onlySendContextualSignals -> TrackingPreference.ONLY_CONTEXTUAL_SIGNALS
            !sendAdvertisingId -> TrackingPreference.NO_ADVERTISING_ID
            sendAndroidIdAsFallback -> TrackingPreference.ADVERTISING_ID_WITH_FALLBACK
            doNotSendAnyDeviceIdsForNonConsentedUsers -> TrackingPreference.ONLY_ADVERTISING_ID
            else -> TrackingPreference.ADVERTISING_ID
        }

    // The SDK's own device id is withheld only in contextual-only mode.
    val isDeviceIdAvailable: Boolean
        get() = !onlySendContextualSignals

    /**
     * An advertising id counts only when sending it is allowed and it is neither empty nor the
     * all-zero id a device reports when ad tracking is limited.
     */
    fun isAdvertisingIdValid(advertisingId: String): Boolean =
        sendAdvertisingId && advertisingId.isNotEmpty() && advertisingId.any { it != '0' && it != '-' }
}
