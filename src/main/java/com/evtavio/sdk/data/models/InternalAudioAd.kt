/*
 * Holds one playable ad. The duration, id and companion banner go to AudioAd; the audio URL,
 * tracking events, skip flag, eCPM, verification entries and placement stay here, and
 * OpenMeasurementManager reads the verification entries, placement, duration and id.
 */
package com.evtavio.sdk.data.models

import com.evtavio.sdk.data.enums.Placement
import com.evtavio.sdk.data.responses.AudioAd
import com.evtavio.sdk.data.responses.AudioTrackingEvents
import com.evtavio.sdk.data.responses.BannerTrackingEvents
import com.evtavio.sdk.data.responses.CPM
import com.evtavio.sdk.data.responses.OMVerification

/**
 * An ad ready to play, built from one ad of the server's response. Durations are in seconds.
 */
class InternalAudioAd(
    estimatedRevenue: Float,
    val cpm: CPM,
    adDuration: Float,
    id: String,
    audioAdURL: String,
    trackingEvents: AudioTrackingEvents,
    companionBannerTrackingEvents: BannerTrackingEvents?,
    val verification: List<OMVerification>,
    val placement: Placement,
    companionBanner: CompanionBanner,
    isSkippable: Boolean
) : AudioAd(adDuration, id, companionBanner) {
    /**
     * These properties only re-expose constructor parameters under new names; bannerTrackingEvents
     * is null whenever null was passed.
     */
    val audioClip = audioAdURL
    val audioTrackingEvents = trackingEvents
    val bannerTrackingEvents = companionBannerTrackingEvents
    val showSkipBtn = isSkippable
}
