package com.evtavio.sdk.managers

import com.evtavio.sdk.data.enums.Placement
import com.evtavio.sdk.data.models.SessionConfiguration
import com.evtavio.sdk.data.responses.Configuration

/**
 * Flattens the server Configuration into a SessionConfiguration. Optional sections become nulls
 * instead of failing.
 */
internal class SessionConfigurationBuilder: ISessionConfigurationBuilder {
    override fun createSessionConfiguration(configuration: Configuration): SessionConfiguration {

        return SessionConfiguration(
            trackingEnabled = configuration.adRequestUrls.trackingEnabled,
            trackingDisabled = configuration.adRequestUrls.trackingDisabled,
            errorUrl = configuration.errorUrl,
            adReportUrl = configuration.adReportUrl,
            headers = configuration.headers.associate { it.key to it.value },
            frequencyCapImpressions = configuration.frequencyCap?.impressions,
            frequencyCapMinutes = configuration.frequencyCap?.duration,
            rewardedVolumeThreshold = configuration.volumeThresholds.firstOrNull { it.placement == Placement.REWARDED }?.threshold,
            skippableVolumeThreshold = configuration.volumeThresholds.firstOrNull { it.placement == Placement.SKIPPABLE }?.threshold,
            backgroundVolumeThreshold = configuration.volumeThresholds.firstOrNull { it.placement == Placement.BACKGROUND }?.threshold,
            raiseVolumeNotice = configuration.labels.raiseVolumeNotice,
            unmuteNotice = configuration.labels.unmuteNotice,
            raiseVolumeButton = configuration.labels.raiseVolumeButton,
            closeAdButton =  configuration.labels.closeAdButton,
            reportAd = configuration.labels.reportAd,
            coppaApplies = configuration.regs.coppaApplies,
            gdprApplies = configuration.regs.gdprApplies,
            requestTimeout = configuration.requestTimeout,
            audioMimeTypes = configuration.mimeTypes.audio,
            companionBannerMimeTypes = configuration.mimeTypes.companionBanner,
            country = configuration.country,
            allowMarkup = configuration.allowMarkup,
            timeUntilSkipButtonAppears = configuration.timeUntilSkipButtonAppears,
            minAdDurationForSkipButtonToAppear = configuration.minAdDurationForSkipButtonToAppear,
            adCache = configuration.adCache,
            maxAds = configuration.maxAds,
            omImpressionDelay = configuration.omImpressionDelay
        )
    }
}
