package com.evtavio.sdk.data.models

/**
 * A moment in the app an ad is played at, sent with the ad request.
 */
data class Moment(val amid: String, val customEventName: String)
