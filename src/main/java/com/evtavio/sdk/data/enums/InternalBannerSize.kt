package com.evtavio.sdk.data.enums

/**
 * MOBILE_LEADERBOARD is 320x50, MEDIUM_RECTANGLE is 300x250.
 */
enum class InternalBannerSize {
    MOBILE_LEADERBOARD,
    MEDIUM_RECTANGLE,
    NO_BANNER
}
