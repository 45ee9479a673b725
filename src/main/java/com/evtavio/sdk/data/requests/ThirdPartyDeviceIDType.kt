/*
 * Two kinds of third-party device ID: GAID and ANDROID_ID_MD5.
 */
package com.evtavio.sdk.data.requests

enum class ThirdPartyDeviceIDType {
    GAID,
    ANDROID_ID_MD5
}
