/*
 * Companion banner data where url, clickthroughUrl, mimeType and markup may be null, but size and
 * trackingEvents are required.
 */
package com.evtavio.sdk.data.responses

import com.evtavio.sdk.data.requests.Size

internal data class AdCompanionBanner(
    val url: String?,
    val clickthroughUrl: String?,
    val mimeType: String?,
    val size: Size,
    val trackingEvents: BannerTrackingEvents,
    val markup: String?,
)
