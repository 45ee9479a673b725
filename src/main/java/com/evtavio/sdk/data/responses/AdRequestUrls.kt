/*
 * Holds two required strings, one each for tracking enabled and disabled.
 */
package com.evtavio.sdk.data.responses

data class AdRequestUrls(
    val trackingEnabled: String,
    val trackingDisabled: String,
)
