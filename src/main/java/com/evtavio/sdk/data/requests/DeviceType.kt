/*
 * Two device kinds, mobile and tablet; no other category is representable.
 */
package com.evtavio.sdk.data.requests

internal enum class DeviceType {
    MOBILE,
    TABLET
}
