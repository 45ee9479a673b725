/*
 * Availability summary whose nullable fields default to false, zero or UNKNOWN.
 */
package com.evtavio.sdk.data.responses

data class AdAvailability(
    val adsAvailable: Boolean? = false,
    val estimatedCpm: Float? = 0F,
    val geo: String? = "UNKNOWN",
    val estimatedRevenue: Float? = 0F,
)
