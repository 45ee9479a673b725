/*
 * Cache settings; every field is nullable and defaults to null when not passed.
 */
package com.evtavio.sdk.data.responses

data class AdCache(
    val retryInterval: Double? = null,
    val maxImpressions: Int? = null,
    val maxRetries: Int? = null,
    val units: List<String>? = null,
)
