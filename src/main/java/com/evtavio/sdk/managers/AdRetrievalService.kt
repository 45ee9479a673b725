package com.evtavio.sdk.managers

import android.content.Context
import com.evtavio.sdk.data.enums.AdRequestResult
import com.evtavio.sdk.data.enums.InternalBannerSize
import com.evtavio.sdk.data.enums.Placement
import com.evtavio.sdk.data.models.InternalAudioAd
import com.evtavio.sdk.data.models.Moment
import com.evtavio.sdk.services.AdStorageService

/**
 * Serves an ad unit's cached ad sequence first and requests ads only when none is cached.
 */
internal class AdRetrievalService(
    private val adStorageService: AdStorageService,
    private val adRequestManager: AdRequestManager
) {
    suspend fun retrieveAd(
        context: Context,
        bannerSize: InternalBannerSize,
        placement: Placement,
        isTestAds: Boolean,
        adUnitId: String,
        moment: Moment?
    ): Pair<AdRequestResult, List<InternalAudioAd>?> {
        val cachedAds = adStorageService.getCachedAdSequences()[adUnitId]
        if (!cachedAds.isNullOrEmpty()) {
            // A cached sequence plays once: its slot is emptied, so the caching manager refills it
            // after the ad cycle.
            adStorageService.updateCachedAdUnit(adUnitId, emptyList())
            return Pair(AdRequestResult.FINISHED, cachedAds)
        }
        return adRequestManager.requestAd(context, bannerSize, placement, isTestAds, false, adUnitId, moment)
    }
}
