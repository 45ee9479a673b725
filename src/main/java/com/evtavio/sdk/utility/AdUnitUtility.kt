/*
 * Converts between ad unit names and the placement and banner size they encode. adUnitToConfig
 * applied to internalAudioAdToAdUnit's result gives back the ad's placement and size, with a
 * missing banner mapping to NO_BANNER.
 */
package com.evtavio.sdk.utility

import com.evtavio.sdk.data.enums.InternalBannerSize
import com.evtavio.sdk.data.enums.Placement
import com.evtavio.sdk.data.models.InternalAudioAd

/**
 * Ad units are named "<placement>_<width>x<height>", e.g. "background_300x250"; a unit without a
 * size has no banner.
 */
internal object AdUnitUtility {
    private const val LEADERBOARD = "320x50"
    private const val RECTANGLE = "300x250"

    fun adUnitToConfig(adUnit: String): Pair<InternalBannerSize, Placement> {
        // Matching ignores case, so "Skippable_320X50" becomes "skippable" and "320x50"; parts
        // after the second are ignored.
        val parts = adUnit.lowercase().split("_")
        // An unknown placement throws, while an unknown size only means no banner, e.g.
        // "rewarded_728x90" gives NO_BANNER.
        val placement = Placement.entries.firstOrNull { it.name.lowercase() == parts[0] }
            ?: throw IllegalArgumentException("Invalid ad unit: $adUnit")
        val bannerSize = when (parts.getOrNull(1)) {
            LEADERBOARD -> InternalBannerSize.MOBILE_LEADERBOARD
            RECTANGLE -> InternalBannerSize.MEDIUM_RECTANGLE
            else -> InternalBannerSize.NO_BANNER
        }
        return Pair(bannerSize, placement)
    }

    fun internalAudioAdToAdUnit(ad: InternalAudioAd): String {
        val placement = ad.placement.name.lowercase()
        // A null banner or NO_BANNER gives the bare placement name, e.g. "background".
        return when (ad.companionBanner?.bannerSize) {
            InternalBannerSize.MOBILE_LEADERBOARD -> "${placement}_$LEADERBOARD"
            InternalBannerSize.MEDIUM_RECTANGLE -> "${placement}_$RECTANGLE"
            else -> placement
        }
    }
}
