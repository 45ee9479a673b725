/*
 * Groups an audio ad's tracking strings by playback event, with one list each for impression,
 * start, the three quartile points, complete, pause, resume, cancel, skip and stop.
 */
package com.evtavio.sdk.data.responses

data class AudioTrackingEvents(
    val impression: List<String>,
    val start: List<String>,
    val firstQuartile: List<String>,
    val midpoint: List<String>,
    val thirdQuartile: List<String>,
    val complete: List<String>,
    val pause: List<String>,
    val resume: List<String>,
    val cancel: List<String>,
    val skip: List<String>,
    val stop: List<String>
)
