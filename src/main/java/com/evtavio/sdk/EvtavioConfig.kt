package com.evtavio.sdk

/**
 * Optional signal settings passed to initialize. A null field leaves that setting unchanged.
 */
data class EvtavioConfig(
    val forceTestAds: Boolean? = null,
    val sendGeoLocation: Boolean? = null,
    val sendAdvertisingId: Boolean? = null,
    val sendAndroidIdAsAFallback: Boolean? = null,
    val doNotSendAnyDeviceIdsForNonConsentedUsers: Boolean? = null,
    val onlySendContextualSignals: Boolean? = null,
    val sendConsentStrings: Boolean? = null
)
