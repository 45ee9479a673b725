/*
 * Creative media with duration and tracking events; companionBanner is optional, defaulting to
 * null.
 */
package com.evtavio.sdk.data.responses

internal data class AdCreative(
    val url: String,
    val mimeType: String,
    val duration: Float,
    val trackingEvents: AudioTrackingEvents,
    val companionBanner: AdCompanionBanner? = null,
)
