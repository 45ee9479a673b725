package com.evtavio.sdk.data.models

import android.graphics.Bitmap

/**
 * The banner of a background ad, handed to the app to show itself.
 */
data class EvtavioBannerData(
    val backupImage: Boolean?,
    val imageUrl: Bitmap?,
    val clickThroughUrl: String?
)
