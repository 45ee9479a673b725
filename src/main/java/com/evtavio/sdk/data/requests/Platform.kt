/*
 * Platform name, version string and optional runtime, which defaults to null when omitted.
 */
package com.evtavio.sdk.data.requests

data class Platform(
    val name: PlatformName,
    val version: String,
    val runtime: String? = null,
)
