/*
 * Builds the session request sent to start a session from settings, regulatory state, device data,
 * current volume and an advertising identifier. createSessionRequest assembles the app, sdk, regs
 * and device parts; the device part hands the advertising-ID utility whatever identifier the
 * callback has stored so far. onAdvertisingIdRetrieve stores that identifier and asks the session
 * manager for a session at most once per builder. setSessionManager must run before the callback
 * arrives, otherwise that callback cannot trigger a session request.
 */
package com.evtavio.sdk.managers

import android.content.Context
import com.evtavio.sdk.R
import com.evtavio.sdk.data.requests.App
import com.evtavio.sdk.data.requests.EvtavioSessionRequest
import com.evtavio.sdk.data.requests.Device
import com.evtavio.sdk.data.requests.Platform
import com.evtavio.sdk.data.requests.PlatformName
import com.evtavio.sdk.data.requests.Regs
import com.evtavio.sdk.data.requests.Sdk
import com.evtavio.sdk.data.requests.Settings
import com.evtavio.sdk.data.requests.ThirdPartyDeviceID
import com.evtavio.sdk.interfaces.utility.IAdvertisingIdClientCallback
import com.evtavio.sdk.interfaces.utility.IAdvertisingIdUtility
import com.evtavio.sdk.interfaces.utility.IDeviceUtility
import com.evtavio.sdk.interfaces.utility.IRegulatoryService
import com.evtavio.sdk.services.VolumeService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Unless a scope is passed in, the callback's background fetch runs on the IO dispatcher.
 */
internal class SessionRequestBuilder(
    private val deviceUtility: IDeviceUtility,
    private val regulatoryService: IRegulatoryService,
    private val evtavioSettings: EvtavioSettings,
    private val sdkVersion: String,
    private val advertisingIdUtility: IAdvertisingIdUtility,
    private val volumeService: VolumeService,
    private val deviceId: String,
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO)
) : ISessionRequestBuilder, IAdvertisingIdClientCallback {
    private var sessionManager: SessionManager? = null
    private var context: Context? = null
    /**
     * Once set, this stays true, so later advertising-ID callbacks update the stored identifier
     * but never request another session.
     */
    private var sessionRequested = false
    /**
     * Stays empty until onAdvertisingIdRetrieve runs, so a request built earlier passes an empty
     * identifier to the utility.
     */
    private var advertisingId = ""

    fun setSessionManager(sessionManager: SessionManager, context: Context) {
        this.sessionManager = sessionManager
        this.context = context
    }

    override suspend fun createSessionRequest(context: Context): EvtavioSessionRequest {
        // A null bundle ID becomes an empty string; the app name is read from the app's string
        // resources.
        val app = App(evtavioSettings.bundleId ?: "", context.resources.getString(R.string.app_name))
        val sdk = createSdk()
        // The same Platform instance is passed into createDevice, so the platform details are
        // built once per request.
        val platform = Platform(PlatformName.ANDROID, sdkVersion)
        val device = createDevice(context, platform)
        val regs = createRegs()

        return EvtavioSessionRequest(app = app, device = device, sdk = sdk, regs = regs)
    }

    private fun createSdk(): Sdk {
        return Sdk(
            name = "ANDROID",
            version = sdkVersion,
            settings = Settings(
                backgroundMode = evtavioSettings.backgroundModeEnabled,
                sendGeoLocation = evtavioSettings.sendGeoLocation,
                sendConsentStrings = regulatoryService.getSendConsentStrings(),
                trackingPreference = evtavioSettings.trackingPreference
            )
        )
    }

    private suspend fun createDevice(context: Context, platform: Platform): Device {
        // Suspends until the utility returns the third-party ID, using the stored advertising ID
        // and the SDK's own device ID.
        val thirdPartyDeviceId: ThirdPartyDeviceID = advertisingIdUtility.
            fetchAdvertisingId(advertisingId, deviceId)
        return deviceUtility.createDevice(
            context = context,
            platform = platform,
            deviceId = thirdPartyDeviceId,
            evtavioDeviceId = deviceId,
            soundLevel = volumeService.getCurrentVolume(),
            isInternalDeviceIdAvailable = evtavioSettings.isDeviceIdAvailable
        )
    }

    private fun createRegs(): Regs {
        return Regs(
            gdprApplies = regulatoryService.getGdprApplies(),
            coppaApplies = regulatoryService.getCoppaApplies(),
            gpp = regulatoryService.getGppString(),
            tc = regulatoryService.getTcString(),
            usPrivacy = regulatoryService.getUsPrivacyString()
        )
    }

    override fun onAdvertisingIdRetrieve(advertisingId: String) {
        this.advertisingId = advertisingId
        // The launched fetch runs on coroutineScope, so the callback does not wait for it before
        // checking whether to request a session.
        coroutineScope.launch { advertisingIdUtility.fetchAdvertisingId(advertisingId, deviceId) }
        // Skips the request when setSessionManager has not yet supplied a context.
        if(!sessionRequested && context != null) {
            sessionRequested = true
            sessionManager?.requestSession(context!!)
        }
    }


}
