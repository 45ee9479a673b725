/*
 * Outcome of an ad request, paired with the ad list by requestAd and retrieveAd.
 */
package com.evtavio.sdk.data.enums

enum class AdRequestResult {
    FINISHED,
    FAILED,
    NO_AD_AVAILABLE
}
