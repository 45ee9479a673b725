package com.evtavio.sdk.managers

/**
 * Holds whether the device location may be sent with requests.
 */
internal class EvtavioLocationManager(private val evtavioSettings: EvtavioSettings) {
    fun getSendGeoLocation(): Boolean = evtavioSettings.sendGeoLocation

    fun setSendGeoLocation(value: Boolean) {
        evtavioSettings.sendGeoLocation = value
    }
}
