/*
 * Playback states the app receives through onAdPlaybackStatusChanged, covering start, pause,
 * resume and each way an ad ends.
 */
package com.evtavio.sdk.data.callbacks

enum class AdPlaybackStatus {
    STARTED,
    SKIPPED,
    STOPPED,
    CANCELED,
    FINISHED,
    PAUSED,
    RESUMED,
    FAILED
}
