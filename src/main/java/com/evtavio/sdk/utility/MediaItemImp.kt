package com.evtavio.sdk.utility

import androidx.media3.common.MediaItem
import com.evtavio.sdk.interfaces.utility.IMediaItem

internal class MediaItemImp() : IMediaItem {
    // Playback is clipped to the ad's duration.
    override fun fromUriWithDuration(uri: String, durationMs: Long): MediaItem =
        MediaItem.Builder()
            .setUri(uri)
            .setClippingConfiguration(
                MediaItem.ClippingConfiguration.Builder().setEndPositionMs(durationMs).build()
            )
            .build()
}
