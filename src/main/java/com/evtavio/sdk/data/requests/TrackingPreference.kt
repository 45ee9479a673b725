/*
 * Five mutually exclusive tracking choices, ranging from advertising-ID use to contextual signals
 * only.
 */
package com.evtavio.sdk.data.requests

enum class TrackingPreference {
    NO_ADVERTISING_ID,
    ADVERTISING_ID,
    ADVERTISING_ID_WITH_FALLBACK,
    ONLY_ADVERTISING_ID,
    ONLY_CONTEXTUAL_SIGNALS
}
