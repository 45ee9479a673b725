/*
 * Contract for fetching the ads of one ad unit and placement.
 */
package com.evtavio.sdk.interfaces.managers

import android.content.Context
import com.evtavio.sdk.data.enums.AdRequestResult
import com.evtavio.sdk.data.enums.InternalBannerSize
import com.evtavio.sdk.data.enums.Placement
import com.evtavio.sdk.data.models.InternalAudioAd
import com.evtavio.sdk.data.models.Moment

interface IAdRequestManager {
    /**
     * Returns the request outcome together with the ads built from it, and the list may be null.
     * AdRetrievalService calls this with isCached false when the unit has no cached ads.
     */
    suspend fun requestAd(
        context: Context,
        bannerSize: InternalBannerSize,
        adFormat: Placement,
        isTestAds: Boolean,
        isCached: Boolean,
        adUnitId: String,
        moment: Moment? = null
    ): Pair<AdRequestResult, List<InternalAudioAd>?>
}
