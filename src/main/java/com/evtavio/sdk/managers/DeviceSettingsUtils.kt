/*
 * Reads the Settings.Secure ANDROID_ID string for the given context, and returns null after
 * logging through amDebug if the lookup throws.
 */
package com.evtavio.sdk.managers

import android.content.Context
import android.provider.Settings

import com.evtavio.sdk.interfaces.utility.IAMDebug

internal class DeviceSettingsUtils {
    internal fun getDeviceId(context: Context, amDebug: IAMDebug): String? {
        return try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            amDebug.log("An error occurred while fetching device id: ${e.message}")
            null
        }
    }
}
