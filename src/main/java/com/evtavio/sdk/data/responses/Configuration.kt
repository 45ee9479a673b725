/*
 * Immutable holder for the settings read from a configuration response; as a data class it gets
 * equality, copy and toString from its constructor fields.
 */
package com.evtavio.sdk.data.responses

/**
 * Only frequencyCap, adCache and the three skip and impression timing values are nullable, so
 * every other field must be present at construction.
 */
data class Configuration(
    val adRequestUrls: AdRequestUrls,
    val errorUrl: String,
    val adReportUrl: String,
    val headers: List<Header>,
    val requestTimeout: Long,
    val maxAds: Int,
    val frequencyCap: FrequencyCap?,
    val volumeThresholds: List<VolumeThreshold>,
    val mimeTypes: MimeTypes,
    val regs: ResponseRegs,
    val country: Country,
    val labels: Labels,
    val features: List<Feature>,
    val allowMarkup: Boolean,
    val timeUntilSkipButtonAppears: Long?,
    val minAdDurationForSkipButtonToAppear: Long?,
    val adCache: AdCache?,
    val omImpressionDelay: Long?
)
