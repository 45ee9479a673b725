package com.evtavio.sdk.managers

import com.evtavio.sdk.data.models.InternalAudioAd

/**
 * Outcome of caching one ad unit; a Success may still carry no ads.
 */
internal sealed class CacheResult {
    data class Success(val adUnit: String, val audioAds: List<InternalAudioAd>?) : CacheResult()
    data class Failure(val adUnit: String) : CacheResult()
}
