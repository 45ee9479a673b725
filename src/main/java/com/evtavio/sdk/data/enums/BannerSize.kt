package com.evtavio.sdk.data.enums

/**
 * Banner sizes an app can configure for a banner container.
 */
enum class BannerSize {
    MOBILE_LEADERBOARD,
    MEDIUM_RECTANGLE;

    fun toInternal(): InternalBannerSize = when (this) {
        MOBILE_LEADERBOARD -> InternalBannerSize.MOBILE_LEADERBOARD
        MEDIUM_RECTANGLE -> InternalBannerSize.MEDIUM_RECTANGLE
    }
}
