/*
 * Assembles the Device model for a request from the platform, the chosen third-party id, the SDK's
 * own id, the sound level, and whether that own id may be sent.
 */
package com.evtavio.sdk.interfaces.utility

import android.content.Context
import com.evtavio.sdk.data.requests.Device
import com.evtavio.sdk.data.requests.Platform
import com.evtavio.sdk.data.requests.ThirdPartyDeviceID

internal interface IDeviceUtility {
    fun createDevice(
        context: Context,
        platform: Platform,
        deviceId: ThirdPartyDeviceID,
        evtavioDeviceId: String?,
        soundLevel: Float,
        isInternalDeviceIdAvailable: Boolean
    ): Device
}
