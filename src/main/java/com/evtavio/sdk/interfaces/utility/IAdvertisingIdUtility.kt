/*
 * Resolves an advertising id and an optional device id into a ThirdPartyDeviceID.
 */
package com.evtavio.sdk.interfaces.utility

import com.evtavio.sdk.data.requests.ThirdPartyDeviceID

interface IAdvertisingIdUtility {
    suspend fun fetchAdvertisingId(advertisingId: String, deviceId: String?): ThirdPartyDeviceID
}
