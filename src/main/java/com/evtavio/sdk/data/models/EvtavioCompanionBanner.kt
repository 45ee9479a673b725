package com.evtavio.sdk.data.models

import android.graphics.Bitmap
import com.evtavio.sdk.data.enums.InternalBannerSize

/**
 * A companion banner built from an ad response; an ad without a banner starts as a backup banner.
 */
class EvtavioCompanionBanner(
    size: InternalBannerSize,
    val content: BannerContent,
    image: Bitmap?,
    isBackupBanner: Boolean,
    clickThroughURL: String?
) : CompanionBanner(size, image, isBackupBanner, clickThroughURL)
