/*
 * Three boolean toggles plus the chosen TrackingPreference.
 */
package com.evtavio.sdk.data.requests

data class Settings(
    val backgroundMode: Boolean,
    val sendGeoLocation: Boolean,
    val sendConsentStrings: Boolean,
    val trackingPreference: TrackingPreference,
)
