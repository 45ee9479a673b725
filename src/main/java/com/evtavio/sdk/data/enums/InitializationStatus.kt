/*
 * Result of SDK setup, reported to the app through onSDKInitialized.
 */
package com.evtavio.sdk.data.enums

enum class InitializationStatus {
    SUCCESS,
    FAILED
}
