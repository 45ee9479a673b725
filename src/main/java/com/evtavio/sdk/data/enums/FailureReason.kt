/*
 * Tells onAdFailed whether an ad unit failed while being requested or while playing.
 */
package com.evtavio.sdk.data.enums

enum class FailureReason {
    REQUEST_FAILED,
    PLAYBACK_FAILED
}
