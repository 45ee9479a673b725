package com.evtavio.sdk.data.requests

/**
 * Both fields are null when no device id may be sent or none is available.
 */
data class ThirdPartyDeviceID(val id: String?, val type: ThirdPartyDeviceIDType?)
