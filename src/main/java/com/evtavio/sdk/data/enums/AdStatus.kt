/*
 * Coarse playback state of an ad: not playing, paused, or playing.
 */
package com.evtavio.sdk.data.enums

enum class AdStatus {
    IDLE,
    PAUSED,
    PLAYING
}
