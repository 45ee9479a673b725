package com.evtavio.sdk.data.callbacks

import com.evtavio.sdk.data.models.EvtavioBannerData

/**
 * Sent in background mode when an ad starts; banner is null when the ad has no companion banner.
 */
data class EvtavioAdData(val adUnit: String, val adId: String, val banner: EvtavioBannerData?)
