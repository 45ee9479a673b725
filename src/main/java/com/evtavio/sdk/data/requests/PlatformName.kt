/*
 * ANDROID is the only platform name this enum allows.
 */
package com.evtavio.sdk.data.requests

enum class PlatformName {
    ANDROID
}
