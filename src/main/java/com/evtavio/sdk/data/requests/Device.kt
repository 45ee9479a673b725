/*
 * Device details: platform, type, model, time, languages and audio are required, while id,
 * third-party ID, orientation, location and network are nullable.
 */
package com.evtavio.sdk.data.requests

internal data class Device(
    val id: String?,
    val thirdPartyDeviceId: ThirdPartyDeviceID?,
    val platform: Platform,
    val type: DeviceType,
    val model: String,
    val orientation: Orientation?,
    val time: String,
    val languages: Languages,
    val location: Location?,
    val audio: Audio,
    val network: Network?
)
