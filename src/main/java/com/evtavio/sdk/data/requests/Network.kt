/*
 * Holds bandwidth and carrier for a request, and either may be null.
 */
package com.evtavio.sdk.data.requests

data class Network(
    val bandwidth: Bandwidth?,
    val carrier: String?,
)
