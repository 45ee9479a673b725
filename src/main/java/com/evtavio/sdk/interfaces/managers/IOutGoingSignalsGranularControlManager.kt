/*
 * Getters and setters for the four device-id signal flags. EvtavioSettings derives its tracking
 * preference from flags with the same names, and contextual-only mode takes precedence over the
 * others.
 */
package com.evtavio.sdk.interfaces.managers

interface IOutGoingSignalsGranularControlManager {
    fun setSendAdvertisingId(sendAdvertisingId: Boolean)
    fun getSendAdvertisingId(): Boolean
    fun setSendAndroidIdAsAFallback(sendAndroidIdAsFallback: Boolean)
    fun getSendAndroidIdAsAFallback(): Boolean
    fun setDoNotSendAnyDeviceIdsForNonConsentedUsers(doNotSendAnyDeviceIdsForNonConsentedUsers: Boolean)
    fun getDoNotSendAnyDeviceIdsForNonConsentedUsers(): Boolean
    fun setOnlySendContextualSignals(onlySendContextualSignals: Boolean)
    fun getOnlySendContextualSignals(): Boolean
}
