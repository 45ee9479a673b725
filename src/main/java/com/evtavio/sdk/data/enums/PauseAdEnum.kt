/*
 * Reasons an ad can be paused; AdPauseManager holds each reason at most once, in a set.
 */
package com.evtavio.sdk.data.enums

enum class PauseAdEnum {
    AppInBackground,
    PauseMethodCalled,
    PhoneVolumeLowered
}
