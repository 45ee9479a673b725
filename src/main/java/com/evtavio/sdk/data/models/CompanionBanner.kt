package com.evtavio.sdk.data.models

import android.graphics.Bitmap
import com.evtavio.sdk.data.enums.InternalBannerSize

/**
 * A banner shown with an audio ad. backupBanner is true when the bundled fallback image stands in
 * for the ad's own banner.
 */
abstract class CompanionBanner(
    val bannerSize: InternalBannerSize,
    var image: Bitmap?,
    var backupBanner: Boolean?,
    val clickThroughUrl: String?
)
