/*
 * Gives the SDK's managers read access to the session configuration by forwarding each property
 * and getter to SharedPreferencesUtility on every call. Nothing is cached here, so each read
 * returns what the preferences utility holds at that moment. Writes go only through
 * updateConfiguration or revertToDefaultConfigurationForCriticalValues, and the session id is the
 * one value this object holds itself.
 */
package com.evtavio.sdk.repositories

import com.evtavio.sdk.data.models.SessionConfiguration
import com.evtavio.sdk.data.responses.Country
import com.evtavio.sdk.utility.ApplicationUtility
import com.evtavio.sdk.utility.SharedPreferencesUtility

/**
 * The session's configuration as the managers read it: stored in preferences, with defaults until
 * a session has been received. The session id is kept for the life of the process only.
 */
class SessionRepository internal constructor(
    private val sharedPreferencesUtility: SharedPreferencesUtility
) {
    /**
     * Null until setSessionId is called; ErrorHandler sends it as the report's session, so an
     * error recorded before that carries a null id.
     */
    private var sessionId: String? = null

    /**
     * In seconds, the unit NetworkModule.provideAdsApi takes; ErrorHandler passes it there for
     * each report it sends.
     */
    val requestTimeout: Long
        get() = sharedPreferencesUtility.requestTimeout

    val adReportURL: String
        get() = sharedPreferencesUtility.adReportURL

    val cachedAdUnits: List<String>?
        get() = sharedPreferencesUtility.cachedAdUnits

    val adCacheMaxImpressions: Int?
        get() = sharedPreferencesUtility.adCacheMaxImpressions

    val adCacheInterval: Double?
        get() = sharedPreferencesUtility.adCacheInterval

    val maxAdCacheAttempts: Int?
        get() = sharedPreferencesUtility.maxAdCacheAttempts

    val omImpressionDelay: Long
        get() = sharedPreferencesUtility.omImpressionDelay

    // The tracking and non-tracking URLs are full URLs, split here into a base and a path.
    fun getBaseTrackingURL(): String = ApplicationUtility.splitURL(sharedPreferencesUtility.trackingURL).first
    /**
     * Base and path come from two separate parses of the stored URL; the path has no leading
     * slash, so Retrofit resolves it against the base.
     */
    fun getPathTrackingURL(): String = ApplicationUtility.splitURL(sharedPreferencesUtility.trackingURL).second
    fun getBaseNonTrackingURL(): String = ApplicationUtility.splitURL(sharedPreferencesUtility.nonTrackingURL).first
    fun getPathNonTrackingURL(): String = ApplicationUtility.splitURL(sharedPreferencesUtility.nonTrackingURL).second
    /**
     * Returned whole, unlike the tracking URLs; ErrorHandler splits it itself before each report.
     */
    fun getErrorURL(): String = sharedPreferencesUtility.errorURL

    /**
     * Key-to-value headers the session asks to be added to ad requests.
     */
    fun getHeaders(): Map<String, String> = sharedPreferencesUtility.headers
    fun getMinAdDurationForSkipButtonToAppear(): Long = sharedPreferencesUtility.minAdDurationForSkipButtonToAppear
    fun getTimeUntilSkipAppears(): Long = sharedPreferencesUtility.timeUntilSkipAppears
    fun getAllowMarkup(): Boolean = sharedPreferencesUtility.allowMarkup
    fun getMaxAds(): Int = sharedPreferencesUtility.maxAds
    fun getAudioMimeTypes(): List<String> = sharedPreferencesUtility.audioMimeTypes
    fun getBannerMimeTypes(): List<String> = sharedPreferencesUtility.bannerMimeTypes
    fun getGdprApplies(): Boolean? = sharedPreferencesUtility.gdprApplies
    fun getCoppaApplies(): Boolean? = sharedPreferencesUtility.coppaApplies
    fun getCountry(): Country? = sharedPreferencesUtility.country
    /**
     * FrequencyCapService treats a null from either this or the duration below as no cap; the
     * duration is in minutes.
     */
    fun getFrequencyCapImpressions(): Int? = sharedPreferencesUtility.frequencyCapImpressions
    fun getFrequencyCapDuration(): Float? = sharedPreferencesUtility.frequencyCapDuration
    /**
     * Ratios of the maximum music volume; setMinVolume raises the stream to the rewarded one, e.g.
     * 0.5 of a 15-step maximum is ceil(7.5) = 8.
     */
    fun getBackgroundVolumeThreshold(): Float = sharedPreferencesUtility.backgroundVolumeThreshold
    fun getSkippableVolumeThreshold(): Float = sharedPreferencesUtility.skippableVolumeThreshold
    fun getRewardedVolumeThreshold(): Float = sharedPreferencesUtility.rewardedVolumeThreshold

    fun getSessionId(): String? = sessionId

    /**
     * Overwrites any earlier id; nothing here sets it back to null.
     */
    fun setSessionId(id: String) {
        sessionId = id
    }

    /**
     * Internal, so only SDK code can replace the stored configuration.
     */
    internal fun updateConfiguration(config: SessionConfiguration) {
        sharedPreferencesUtility.setSessionConfiguration(config)
    }

    fun revertToDefaultConfigurationForCriticalValues() {
        sharedPreferencesUtility.revertToDefaultConfigurationForCriticalValues()
    }
}
