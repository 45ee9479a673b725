/*
 * The ways an ad's playback can end, passed to the onAdPlaybackCompleted listeners of
 * IPlaybackManager.
 */
package com.evtavio.sdk.data.enums

enum class AdPlaybackResult {
    SKIPPED,
    STOPPED,
    CANCELED,
    FAILED,
    FINISHED
}
