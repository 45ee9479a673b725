/*
 * Device audio state; silent is nullable, while volume and headphone status are required.
 */
package com.evtavio.sdk.data.requests

data class Audio(
    val silent: Boolean?,
    val volume: Double,
    val headphonesConnected: Boolean
)
