package com.evtavio.sdk.data.models

import android.view.ViewGroup
import com.evtavio.sdk.data.enums.BannerSize

/**
 * The container the companion banner is shown in, and its size.
 */
data class BannerConfiguration(
    val bannerSize: BannerSize,
    val bannerContainer: ViewGroup
)
