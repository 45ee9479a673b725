/*
 * Maps a parsed server Configuration response into the flat SessionConfiguration model, copying
 * most fields one-to-one and reshaping only headers, the frequency cap and volume thresholds.
 */
package com.evtavio.sdk.managers

import com.evtavio.sdk.data.enums.Placement
import com.evtavio.sdk.data.models.SessionConfiguration
import com.evtavio.sdk.data.responses.Configuration

internal class SessionConfigurationBuilder: ISessionConfigurationBuilder {
    override fun createSessionConfiguration(configuration: Configuration): SessionConfiguration {

        // Headers become a map with associate, so when two entries share a key the later one wins.
        // Each volume threshold comes from the first entry whose placement matches, and a
        // placement with no entry gives null. A missing frequencyCap makes both cap fields null.
        return SessionConfiguration(
            trackingURL = configuration.adRequestUrls.trackingEnabled,
            nonTrackingURL = configuration.adRequestUrls.trackingDisabled,
            errorURL = configuration.errorUrl,
            adReportURL = configuration.adReportUrl,
            headers = configuration.headers.associate { it.key to it.value },
            frequencyCapImpressions = configuration.frequencyCap?.impressions,
            frequencyCapDuration = configuration.frequencyCap?.duration,
            rewardedVolumeThreshold = configuration.volumeThresholds.firstOrNull { it.placement == Placement.REWARDED }?.threshold,
            skippableVolumeThreshold = configuration.volumeThresholds.firstOrNull { it.placement == Placement.SKIPPABLE }?.threshold,
            backgroundVolumeThreshold = configuration.volumeThresholds.firstOrNull { it.placement == Placement.BACKGROUND }?.threshold,
            raiseVolumeNoticeLabel = configuration.labels.raiseVolumeNotice,
            unmuteNoticeLabel = configuration.labels.unmuteNotice,
            raiseVolumeButtonLabel = configuration.labels.raiseVolumeButton,
            closeAdButtonLabel =  configuration.labels.closeAdButton,
            reportAdLabel = configuration.labels.reportAd,
            coppaApplies = configuration.regs.coppaApplies,
            gdprApplies = configuration.regs.gdprApplies,
            requestTimeout = configuration.requestTimeout,
            audioMimeTypes = configuration.mimeTypes.audio,
            bannerMimeTypes = configuration.mimeTypes.companionBanner,
            country = configuration.country,
            allowMarkup = configuration.allowMarkup,
            timeUntilSkipAppears = configuration.timeUntilSkipButtonAppears,
            minAdDurationForSkipButtonToAppear = configuration.minAdDurationForSkipButtonToAppear,
            adCache = configuration.adCache,
            maxAds = configuration.maxAds,
            omImpressionDelay = configuration.omImpressionDelay
        )
    }
}
