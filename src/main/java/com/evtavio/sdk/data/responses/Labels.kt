/*
 * Holds the text for the volume and unmute notices and for the raise-volume and close-ad buttons;
 * only reportAd may be null.
 */
package com.evtavio.sdk.data.responses

data class Labels(
    val raiseVolumeNotice: String,
    val unmuteNotice: String,
    val raiseVolumeButton: String,
    val closeAdButton: String,
    val reportAd: String?
)
