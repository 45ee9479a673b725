package com.evtavio.sdk.utility

import com.evtavio.sdk.data.requests.ThirdPartyDeviceID
import com.evtavio.sdk.data.requests.ThirdPartyDeviceIDType
import com.evtavio.sdk.interfaces.utility.IAMDebug
import com.evtavio.sdk.interfaces.utility.IAdvertisingIdUtility
import com.evtavio.sdk.managers.EvtavioSettings
import java.security.MessageDigest

/**
 * Picks the third-party device id a request may carry: the advertising id when it is valid,
 * otherwise the MD5 of the Android id when the fallback is on, otherwise none.
 */
internal class AdvertisingIdUtility(
    private val evtavioSettings: EvtavioSettings,
    private val amDebug: IAMDebug
) : IAdvertisingIdUtility {

    override suspend fun fetchAdvertisingId(advertisingId: String, deviceId: String?): ThirdPartyDeviceID {
        return when {
            evtavioSettings.isAdvertisingIdValid(advertisingId) ->
                ThirdPartyDeviceID(advertisingId, ThirdPartyDeviceIDType.GAID)

            evtavioSettings.sendAndroidIdAsFallback && !deviceId.isNullOrEmpty() ->
                ThirdPartyDeviceID(md5(deviceId), ThirdPartyDeviceIDType.ANDROID_ID_MD5)

            else -> {
                amDebug.log("No third-party device id is sent.")
                ThirdPartyDeviceID(null, null)
            }
        }
    }

    private fun md5(value: String): String =
        MessageDigest.getInstance("MD5").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
}
