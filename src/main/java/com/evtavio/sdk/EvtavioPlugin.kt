/*
 * Exposes the SDK through a process-wide singleton that forwards ad playback, lifecycle, callback
 * and privacy-flag calls to an EvtavioPluginManager. initialize stores the instance and launches a
 * coroutine on the main dispatcher that builds the manager. Until that coroutine sets both the
 * manager and the ready flag, every forwarded call returns a fixed default and callback
 * registrations are queued. Callers that need the manager ready can suspend on awaitInitialization
 * first.
 */
package com.evtavio.sdk

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.evtavio.sdk.data.callbacks.AdEcpm
import com.evtavio.sdk.data.enums.AdStatus
import com.evtavio.sdk.data.models.AdConfiguration
import com.evtavio.sdk.data.models.Moment
import com.evtavio.sdk.interfaces.managers.IEvtavioCallback
import com.evtavio.sdk.interfaces.managers.IExoPlayerView
import com.evtavio.sdk.interfaces.utility.IAMDebug
import com.evtavio.sdk.interfaces.utility.IPermissionUtility
import com.evtavio.sdk.managers.EvtavioPluginManager
import com.evtavio.sdk.managers.ExoPlayerView
import com.evtavio.sdk.utility.AMDebug
import com.evtavio.sdk.utility.PermissionUtility
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * pluginManager starts null in every construction path here and is assigned only by the
 * initialization coroutine.
 */
class EvtavioPlugin private constructor(
    private var pluginManager: EvtavioPluginManager?,
    private val amDebug: IAMDebug,
    private val context: Context
) {

    companion object {

        /**
         * Volatile so the unlocked null check in initialize sees an instance published by another
         * thread.
         */
        @Volatile
        private var instance: EvtavioPlugin? = null

        /**
         * The fallback it creates is not stored, so before initialize succeeds each call yields a
         * new manager-less plugin whose calls all return defaults.
         */
        fun getInstance(): EvtavioPlugin = instance ?: EvtavioPlugin()

        /**
         * Only the first successful call uses its arguments; later calls return the stored
         * instance and ignore apiKey, bundleId, backgroundModeEnabled and config.
         */
        fun initialize(
            context: Context,
            apiKey: String,
            bundleId: String,
            backgroundModeEnabled: Boolean = false,
            config: EvtavioConfig? = null
        ): EvtavioPlugin {
            if (instance != null)
                return instance!!

            // The second null check under the lock ensures two racing first calls create and start
            // just one instance.
            return synchronized(this) {
                if (instance == null) {
                    val amDebug: IAMDebug = AMDebug()
                    try {
                        // Keeps only an application-level context for the long-lived singleton; a
                        // null applicationContext throws and lands in the catch.
                        val application: Context = when (context) {
                            is Application -> context
                            else -> requireNotNull(context.applicationContext) {
                                "Invalid Context: Unable to get Application Context"
                            }
                        }

                        // The instance is stored before the manager exists, because
                        // startInitialization only launches the coroutine and returns at once.
                        instance = EvtavioPlugin(null, amDebug, application).apply {
                            startInitialization(apiKey, bundleId, backgroundModeEnabled, config)
                        }
                        instance!!
                    } catch (e: Exception) {
                        amDebug.print("Failed to initialize EvtavioPlugin: ${e.message}")
                        // Returns an unstored manager-less plugin built on the caller's context;
                        // when the failure comes before the assignment, instance stays null and a
                        // later initialize call tries again.
                        EvtavioPlugin(null, amDebug, context)
                    }
                } else {
                    instance!!
                }
            }
        }
    }

    /**
     * Set only by the initialization coroutine, after pluginManager is assigned.
     */
    private var _isInitialized = false

    /**
     * Kept so awaitInitialization can join it; stays null for plugins built outside initialize.
     */
    private var initializationJob: Job? = null

    // Callbacks registered before the plugin manager exists; applied once initialization finishes.
    private val pendingCallbacks = mutableListOf<IEvtavioCallback>()

    /**
     * Requires both the flag and a manager, so a manager-less fallback plugin never reports ready.
     */
    private val isInitialized: Boolean get() = _isInitialized && pluginManager != null

    /**
     * Builds a bare Application as its context with no manager, so every call through
     * safePluginManagerCall returns its default.
     */
    private constructor() : this(null, AMDebug(), Application())

    private fun startInitialization(
        apiKey: String,
        bundleId: String,
        backgroundModeEnabled: Boolean,
        config: EvtavioConfig?
    ) {
        // Runs on the main thread. Any exception inside is logged and leaves the plugin
        // uninitialized, so forwarded calls keep returning defaults and queued callbacks stay
        // queued.
        initializationJob = CoroutineScope(Dispatchers.Main).launch {
            try {
                val exoPlayerView: IExoPlayerView = ExoPlayerView(context)
                val handler = Handler(Looper.getMainLooper())
                val permissionUtility: IPermissionUtility = PermissionUtility()
                // The manager receives the application context and a Handler bound to the main
                // looper.
                pluginManager = EvtavioPluginManager.getInstance(
                    context,
                    exoPlayerView,
                    handler,
                    amDebug,
                    permissionUtility,
                    apiKey,
                    bundleId,
                    backgroundModeEnabled,
                    config
                )
                // Set before pendingCallbacks are flushed, so setCallbacks passes each callback to
                // the manager instead of storing it again.
                _isInitialized = true
                // Callbacks are flushed in registration order, then the list is cleared so none is
                // registered twice.
                pendingCallbacks.forEach { setCallbacks(it) }
                pendingCallbacks.clear()
            } catch (e: Exception) {
                amDebug.print("Failed to initialize EvtavioPlugin: ${e.message}")
            }
        }
    }

    /**
     * Returns default both when the plugin is not ready and when block throws, logging the error
     * either way. For example, isAdAvailable before initialization yields false.
     */
    private fun <T> safePluginManagerCall(block: (EvtavioPluginManager) -> T, default: T): T {
        return try {
            if (!isInitialized)
                throw Exception("Plugin not initialized.")

            // The !! cannot fail here because isInitialized has already checked pluginManager for
            // null.
            block(pluginManager!!)
        } catch (e: Exception) {
            amDebug.print("Failed to call plugin manager function: ${e.message}")
            default
        }
    }

    /**
     * Before initialization the observer is queued and handed to the manager when the coroutine
     * finishes.
     */
    fun setCallbacks(observer: IEvtavioCallback) {
        if (isInitialized)
            pluginManager?.setCallbacks(observer)
        else pendingCallbacks += observer
    }

    /**
     * Returns at once when no job was started, as for fallback plugins. Because the coroutine
     * catches its own exceptions, returning does not mean initialization succeeded.
     */
    suspend fun awaitInitialization() {
        initializationJob?.join()
    }

    fun isAdAvailable(adUnit: String): Boolean = safePluginManagerCall({ it.getAdAvailability(adUnit) }, false)

    /**
     * Before initialization this reports zero eCPM in USD.
     */
    fun getAdEcpm(adUnitId: String): AdEcpm = safePluginManagerCall({ it.getAdCPM(adUnitId) }, AdEcpm(0.0f, "USD"))

    fun <T : AdConfiguration> playAd(configuration: T, adUnitId: String, moment: Moment? = null) =
        safePluginManagerCall({ it.requestAndPlayAd(context, adUnitId, configuration, moment) }, Unit)

    /**
     * Passes a null configuration to requestAndPlayAd, unlike playAd.
     */
    fun playBackgroundAd(adUnitId: String, moment: Moment? = null) =
        safePluginManagerCall({ it.requestAndPlayAd(context, adUnitId, null, moment) }, Unit)

    fun stopAd() = safePluginManagerCall({ it.stopAd() }, Unit)
    fun skipAd() = safePluginManagerCall({ it.skipAd() }, Unit)
    fun pauseLifeCycle() = safePluginManagerCall({ it.pauseLifeCycle() }, Unit)
    fun pauseAd() = safePluginManagerCall({ it.pauseAd() }, Unit)
    fun resumePausedAd() = safePluginManagerCall({ it.resumePausedAd() }, Unit)
    fun resumeLifeCycle() = safePluginManagerCall({ it.resumeLifeCycle() }, Unit)
    /**
     * Removal does not touch pendingCallbacks, so an observer queued before initialization stays
     * queued and is still registered when the coroutine flushes the list.
     */
    fun removeCallbacks(observer: IEvtavioCallback) = safePluginManagerCall({ it.removeCallbacks(observer) }, Unit)
    fun release() = safePluginManagerCall({ it.release() }, Unit)

    /**
     * Before initialization these getters read false and assignments are dropped rather than kept,
     * so values set then never reach the manager.
     */
    var forceTestAds: Boolean
        get() = safePluginManagerCall({ it.forceTestAds }, false)
        set(value) = safePluginManagerCall({ it.forceTestAds = value }, Unit)

    var sendGeoLocation: Boolean
        get() = safePluginManagerCall({ it.sendGeoLocation }, false)
        set(value) = safePluginManagerCall({ it.sendGeoLocation = value }, Unit)

    var sendAdvertisingId: Boolean
        get() = safePluginManagerCall({ it.sendAdvertisingId }, false)
        set(value) = safePluginManagerCall({ it.sendAdvertisingId = value }, Unit)

    var sendAndroidIdAsAFallback: Boolean
        get() = safePluginManagerCall({ it.sendAndroidIdAsAFallback }, false)
        set(value) = safePluginManagerCall({ it.sendAndroidIdAsAFallback = value }, Unit)

    var doNotSendAnyDeviceIdsForNonConsentedUsers: Boolean
        get() = safePluginManagerCall({ it.doNotSendAnyDeviceIdsForNonConsentedUsers }, false)
        set(value) = safePluginManagerCall({ it.doNotSendAnyDeviceIdsForNonConsentedUsers = value }, Unit)

    var onlySendContextualSignals: Boolean
        get() = safePluginManagerCall({ it.onlySendContextualSignals }, false)
        set(value) = safePluginManagerCall({ it.onlySendContextualSignals = value }, Unit)

    var sendConsentStrings: Boolean
        get() = safePluginManagerCall({ it.sendConsentStrings }, false)
        set(value) = safePluginManagerCall({ it.sendConsentStrings = value }, Unit)

    /**
     * Reports IDLE whenever the manager is missing or the call throws.
     */
    val adStatus: AdStatus get() = safePluginManagerCall({ it.getAdStatus() }, AdStatus.IDLE)
}
