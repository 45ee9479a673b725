package com.evtavio.sdk.managers

import com.evtavio.sdk.interfaces.managers.IOutGoingSignalsGranularControlManager

/**
 * Each setter writes its own flag first and then adjusts the others, so contextual-only mode is
 * never left on together with any device-id flag. The settings object is changed in place, so
 * every holder of it sees the result.
 */
class OutGoingSignalsGranularControlManager(
    private var evtavioSettings: EvtavioSettings
) : IOutGoingSignalsGranularControlManager {

    /**
    Control whether the SDK should send the devices AdvertisingId to Evtavio servers when requesting
    an ad. Enabling it turns off contextual-only signals; disabling it also turns off the Android Id
    fallback and the non-consented users setting. */
    override fun setSendAdvertisingId(sendAdvertisingId: Boolean) {
        evtavioSettings.sendAdvertisingId = sendAdvertisingId

        if(evtavioSettings.sendAdvertisingId) {
            evtavioSettings.onlySendContextualSignals = false
        } else {
            // Neither of these options is kept on without the AdvertisingId, because enabling
            // either one also sets sendAdvertisingId to true.
            evtavioSettings.sendAndroidIdAsFallback = false
            evtavioSettings.doNotSendAnyDeviceIdsForNonConsentedUsers = false
        }
    }

    override fun getSendAdvertisingId(): Boolean {
        return evtavioSettings.sendAdvertisingId
    }

    /**
    Control whether the SDK should send the Android Id as a fallback when requesting an ad if a
    AdvertisingId is not available. Enabling it also enables sending the AdvertisingId and turns off
    the non-consented users setting and contextual-only signals. */
    override fun setSendAndroidIdAsAFallback(sendAndroidIdAsFallback: Boolean) {
        evtavioSettings.sendAndroidIdAsFallback = sendAndroidIdAsFallback

        // Passing false clears only this flag; the other settings keep their current values.
        if(evtavioSettings.sendAndroidIdAsFallback) {
            evtavioSettings.sendAdvertisingId = true
            evtavioSettings.doNotSendAnyDeviceIdsForNonConsentedUsers = false
            evtavioSettings.onlySendContextualSignals = false
        }
    }

    override fun getSendAndroidIdAsAFallback(): Boolean {
        return evtavioSettings.sendAndroidIdAsFallback
    }

    /**
    Control whether the SDK should withhold device ids for users who have not consented. Enabling it
    also enables sending the AdvertisingId and turns off the Android Id fallback and contextual-only
    signals. */
    override fun setDoNotSendAnyDeviceIdsForNonConsentedUsers(doNotSendAnyDeviceIdsForNonConsentedUsers: Boolean) {
        evtavioSettings.doNotSendAnyDeviceIdsForNonConsentedUsers = doNotSendAnyDeviceIdsForNonConsentedUsers

        if(evtavioSettings.doNotSendAnyDeviceIdsForNonConsentedUsers) {
            evtavioSettings.sendAdvertisingId = true
            // The Android Id fallback and this setting are mutually exclusive: enabling either one
            // clears the other.
            evtavioSettings.sendAndroidIdAsFallback = false
            evtavioSettings.onlySendContextualSignals = false
        }
    }

    override fun getDoNotSendAnyDeviceIdsForNonConsentedUsers(): Boolean {
        return evtavioSettings.doNotSendAnyDeviceIdsForNonConsentedUsers
    }

    /**
    Control whether the SDK should only send contextual signals when requesting an ad. When enabled,
    the SDK stops sending the AdvertisingId and the Android Id fallback, and turns off the
    non-consented users setting. */
    override fun setOnlySendContextualSignals(onlySendContextualSignals: Boolean) {
        evtavioSettings.onlySendContextualSignals = onlySendContextualSignals

        // Turning contextual-only mode off restores no device-id flag; those must be enabled again
        // explicitly.
        if(evtavioSettings.onlySendContextualSignals) {
            evtavioSettings.sendAdvertisingId = false
            evtavioSettings.sendAndroidIdAsFallback = false
            evtavioSettings.doNotSendAnyDeviceIdsForNonConsentedUsers = false
        }
    }

    override fun getOnlySendContextualSignals(): Boolean {
        return evtavioSettings.onlySendContextualSignals
    }
}
