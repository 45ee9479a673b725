/*
 * Holds one immutable set of session settings: endpoint URLs, request headers, optional frequency
 * caps and volume thresholds, notice and button labels, privacy flags, timeouts, accepted MIME
 * types, skip timing and ad cache.
 */
package com.evtavio.sdk.data.models

import com.evtavio.sdk.data.responses.AdCache
import com.evtavio.sdk.data.responses.Country

/**
 * Nullable fields may be absent; as a data class it compares by value, and copy() makes changed
 * variants without touching shared instances.
 */
internal data class SessionConfiguration(
  val trackingURL: String,
  val nonTrackingURL: String,
  val errorURL: String,
  val adReportURL: String,
  val headers: Map<String, String>,
  val frequencyCapImpressions: Int?,
  val frequencyCapDuration: Float?,
  val rewardedVolumeThreshold: Float?,
  val skippableVolumeThreshold: Float?,
  val backgroundVolumeThreshold: Float?,
  val raiseVolumeNoticeLabel: String,
  val unmuteNoticeLabel: String,
  val raiseVolumeButtonLabel: String,
  val closeAdButtonLabel: String,
  val reportAdLabel: String?,
  val coppaApplies: Boolean,
  val requestTimeout: Long,
  val audioMimeTypes: List<String>,
  val bannerMimeTypes: List<String>,
  val country: Country,
  val gdprApplies: Boolean,
  val allowMarkup: Boolean,
  val timeUntilSkipAppears: Long?,
  val minAdDurationForSkipButtonToAppear: Long?,
  val adCache: AdCache?,
  val maxAds: Int,
  val omImpressionDelay: Long?,
)
