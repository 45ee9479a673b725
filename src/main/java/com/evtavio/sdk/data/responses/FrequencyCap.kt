/*
 * Pairs an integer impression count with a floating-point duration, both required.
 */
package com.evtavio.sdk.data.responses

data class FrequencyCap(
    val impressions: Int,
    val duration: Float
)
