/*
 * Builds every manager and service of the ad SDK once, in dependency order, inside a process-wide
 * singleton, then routes the public calls for playing, skipping, pausing, status, eCPM,
 * availability and privacy flags to them. Construction runs initialize() and reports SUCCESS or
 * FAILED through a CallbackManager. SessionRepository, VolumeService, ErrorHandler and the pause
 * manager are shared by most managers, so they carry session, volume and pause state between them.
 * Other methods may only be called after construction succeeds, since they touch lateinit fields.
 * release() tears down the internal subscriptions and clears the singleton.
 */
package com.evtavio.sdk.managers

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.Handler

import com.evtavio.sdk.EvtavioConfig
import com.evtavio.sdk.data.callbacks.AdEcpm
import com.evtavio.sdk.data.enums.AdStatus
import com.evtavio.sdk.data.enums.InitializationStatus
import com.evtavio.sdk.data.enums.InternalBannerSize
import com.evtavio.sdk.data.enums.PauseAdEnum
import com.evtavio.sdk.data.enums.Placement
import com.evtavio.sdk.data.models.AdConfiguration
import com.evtavio.sdk.data.models.Moment
import com.evtavio.sdk.interfaces.managers.IAdPauseManager
import com.evtavio.sdk.interfaces.managers.IEvtavioCallback
import com.evtavio.sdk.interfaces.managers.IExoPlayerView
import com.evtavio.sdk.interfaces.managers.IOutGoingSignalsGranularControlManager
import com.evtavio.sdk.interfaces.utility.IAMDebug
import com.evtavio.sdk.interfaces.utility.IAdvertisingIdUtility
import com.evtavio.sdk.interfaces.utility.IDeviceUtility
import com.evtavio.sdk.interfaces.utility.IPermissionUtility
import com.evtavio.sdk.interfaces.utility.IRegulatoryService
import com.evtavio.sdk.repositories.SessionRepository
import com.evtavio.sdk.services.AdStorageService
import com.evtavio.sdk.services.FrequencyCapService
import com.evtavio.sdk.services.VolumeService
import com.evtavio.sdk.services.exceptionhandler.ErrorHandler
import com.evtavio.sdk.services.exceptionhandler.ErrorHandlerFactory
import com.evtavio.sdk.services.exceptionhandler.UnknownError
import com.evtavio.sdk.services.openmeasurement.OpenMeasurementService
import com.evtavio.sdk.utility.AdUnitUtility
import com.evtavio.sdk.utility.AdvertisingIdUtility
import com.evtavio.sdk.utility.AudioFocusRequestBuilderWrapper
import com.evtavio.sdk.utility.EvtavioAdvertisingIdClient
import com.evtavio.sdk.utility.BuildVersionWrapper
import com.evtavio.sdk.utility.DefaultExoPlayerBuilderWrapper
import com.evtavio.sdk.utility.DeviceUtility
import com.evtavio.sdk.utility.LifecycleOwnerWrapperImpl
import com.evtavio.sdk.utility.MediaItemImp
import com.evtavio.sdk.utility.RegulatoryService
import com.evtavio.sdk.utility.SharedPreferencesUtility

/**
 * The last two constructor defaults read earlier parameters: sessionRepository is built from
 * sharedPreferencesUtility, and errorHandler from amDebug, evtavioSettings, networkModule and that
 * sessionRepository. Both therefore exist before init runs, even if initialize() later fails.
 */
class EvtavioPluginManager private constructor(
    private val context: Context,
    private val exoPlayerView: IExoPlayerView,
    private val handler: Handler,
    private val amDebug: IAMDebug,
    private val permissionUtility: IPermissionUtility,
    private val backgroundModeEnabled: Boolean,
    private val regulatoryService: IRegulatoryService,
    private val pauseManager: IAdPauseManager,
    private val deviceId: String,
    private val networkModule: NetworkModule,
    private val sdkVersion: String,
    private val evtavioSettings: EvtavioSettings,
    private val advertisingIdUtility: IAdvertisingIdUtility,
    private val deviceUtility: IDeviceUtility,
    private val sharedPreferencesUtility: SharedPreferencesUtility,
    private val config: EvtavioConfig?,
    private val sessionRepository: SessionRepository = SessionRepository(sharedPreferencesUtility),
    private val errorHandler: ErrorHandler = ErrorHandlerFactory(amDebug, evtavioSettings, networkModule, sessionRepository).create()
) {
    /**
     * Each lateinit field is assigned in initialize() in the order it appears there. If an
     * exception stops that method partway, the later fields stay unset, and reading one throws
     * UninitializedPropertyAccessException. That is why release() checks isInitialized for all of
     * them except callbackManager, which both init paths assign.
     */
    private lateinit var adManager: AdManager
    private lateinit var playbackManager: PlaybackManager
    private lateinit var clickthroughManager: ClickthroughManager
    private lateinit var callbackManager: CallbackManager
    private lateinit var playbackProgressTracker: PlaybackProgressTracker
    private lateinit var locationManager: EvtavioLocationManager
    private lateinit var adUiManager: UiManager
    private lateinit var granularControlManager: IOutGoingSignalsGranularControlManager
    private lateinit var sessionBuilder: SessionRequestBuilder
    private lateinit var trackingEventManager: TrackingEventManager
    private lateinit var openMeasurementManager: OpenMeasurementManager
    private lateinit var frequencyCapService: FrequencyCapService
    private lateinit var adStorageService: AdStorageService
    private lateinit var adRetrievalService: AdRetrievalService
    private lateinit var adRequestManager: AdRequestManager
    private lateinit var deviceManager: DeviceManager
    private lateinit var volumeService: VolumeService
    private lateinit var adCachingManager: AdCachingManager

    /**
     * Set only through forceTestAds, which applyConfig may call before adCachingManager is built.
     * AdCachingManager receives the Boolean value at that moment, while requestAndPlayAd reads the
     * current value on every call.
     */
    private var isTestAds = false

    companion object {
        /**
         * Volatile makes a write in one thread visible to the unsynchronized first null check in
         * getInstance on other threads.
         */
        @Volatile
        private var instance: EvtavioPluginManager? = null

        /**
         * Every argument is used only when no instance exists yet; later calls return the existing
         * object and ignore them. Kotlin evaluates default arguments on every call, so the default
         * NetworkModule, RegulatoryService, settings and utilities are constructed even when the
         * cached instance is returned. A null device id from DeviceSettingsUtils becomes an empty
         * string.
         */
        internal fun getInstance(
            context: Context,
            exoPlayerView: IExoPlayerView,
            handler: Handler,
            amDebug: IAMDebug,
            permissionUtility: IPermissionUtility,
            apiKey: String,
            bundleId: String,
            backgroundModeEnabled: Boolean = false,
            config: EvtavioConfig?,
            regulatoryService: IRegulatoryService = RegulatoryService(context),
            pauseManager: IAdPauseManager = AdPauseManager(),
            deviceId: String = DeviceSettingsUtils().getDeviceId(context, amDebug) ?: "",
            networkModule: NetworkModule = NetworkModule(context, amDebug),
            sdkVersion: String = "10.0.0",
            evtavioSettings: EvtavioSettings = EvtavioSettings().apply {
                // Inside apply, the unqualified names on the right resolve to the function
                // parameters, because locals take precedence over the EvtavioSettings receiver's
                // members. The this-qualified names on the left are the settings properties.
                this.bundleId = bundleId
                this.apiKey = apiKey
                this.backgroundModeEnabled = backgroundModeEnabled
            },
            advertisingIdUtility: IAdvertisingIdUtility = AdvertisingIdUtility(evtavioSettings, amDebug),
            deviceUtility: IDeviceUtility = DeviceUtility(evtavioSettings, amDebug),
            sharedPreferencesUtility: SharedPreferencesUtility = SharedPreferencesUtility(context),
        ): EvtavioPluginManager {
            // Double-checked locking: a second null check inside synchronized stops two threads
            // that both saw null from each building an instance.
            return instance ?: synchronized(this) {
                instance ?: EvtavioPluginManager(
                    context,
                    exoPlayerView,
                    handler,
                    amDebug,
                    permissionUtility,
                    backgroundModeEnabled,
                    regulatoryService,
                    pauseManager,
                    deviceId,
                    networkModule,
                    sdkVersion,
                    evtavioSettings,
                    advertisingIdUtility,
                    deviceUtility,
                    sharedPreferencesUtility,
                    config
                ).also { instance = it }
            }
        }
    }

    /**
     * Only Exception is caught; an Error thrown during initialize() propagates out of the
     * constructor and no instance is stored.
     */
    init {
        try {
            initialize()
        } catch (e: Exception) {
            amDebug.log("[ERROR] Failed to initialize sdk: ${e.message}")

            // The fallback CallbackManager has no playback manager, ad manager or clickthrough
            // manager, so setCallbacks and removeCallbacks still work after a failure. If the
            // failure happens after the full CallbackManager was built and SUCCESS was fired, this
            // replaces it and FAILED is fired as well.
            callbackManager = CallbackManager(
                amDebug,
                null,
                null,
                evtavioSettings,
                null
            )
            callbackManager.fireOnSDKInitializedCallback(InitializationStatus.FAILED)

            // errorHandler comes from a constructor default, so it can record this error even
            // though initialize() did not finish.
            errorHandler.recordError(UnknownError(message = "Failed to initialize sdk: ${e.message}"))
        }
    }

    private fun initialize() {
        // The permission check applies only in background mode. Through hasBackgroundPermission,
        // it only queries permissionUtility from Android P (API 28) onward.
        if (backgroundModeEnabled) {
            if (!hasBackgroundPermission(context)) {
                throw Exception("Your app's Gradle settings do not have the android.permission.FOREGROUND_SERVICE permission enabled.")
            }
        }

        // If the system service is not an AudioManager, the cast throws, and init's catch reports
        // FAILED.
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        volumeService = VolumeService(
            audioManager = audioManager,
            amDebug = amDebug,
            sessionRepository = sessionRepository
        )

        // adRequestManager must exist before determineAdvertisingInfo runs later in this method,
        // which subscribes it to the advertising id client.
        adRequestManager = AdRequestManager(
            amDebug = amDebug,
            deviceId = deviceId,
            sdkVersion = sdkVersion,
            networkModule = networkModule,
            advertisingIdUtility = advertisingIdUtility,
            deviceUtility = deviceUtility,
            evtavioSettings = evtavioSettings,
            regulatoryService = regulatoryService,
            sessionRepository = sessionRepository,
            volumeService = volumeService,
            errorHandler = errorHandler
        )

        playbackManager = PlaybackManager(
            exoPlayerView = exoPlayerView,
            amDebug = amDebug,
            lifecycleOwnerWrapper = LifecycleOwnerWrapperImpl(),
            exoPlayerBuilderWrapper = DefaultExoPlayerBuilderWrapper(),
            mediaItem = MediaItemImp(),
            pauseManager = pauseManager,
            evtavioSettings = evtavioSettings,
            sessionRepository = sessionRepository,
            volumeService = volumeService,
            errorHandler = errorHandler
        )

        // The tracker reads playback progress from playbackManager and posts its work through the
        // shared handler.
        playbackProgressTracker =
            PlaybackProgressTracker(playbackManager, handler, amDebug, volumeService)

        clickthroughManager = ClickthroughManager(amDebug, errorHandler)
        adUiManager = UiManager(
            context,
            playbackManager,
            amDebug,
            clickthroughManager,
            pauseManager,
            sessionRepository,
            volumeService,
            errorHandler
        )

        trackingEventManager = TrackingEventManager(
            evtavioSettings,
            clickthroughManager,
            playbackProgressTracker,
            networkModule,
            playbackManager,
            adUiManager,
            sessionRepository
        )
        openMeasurementManager = OpenMeasurementManager(
            context,
            amDebug,
            trackingEventManager,
            OpenMeasurementService(context),
            sessionRepository,
            adUiManager,
            errorHandler,
            sdkVersion
        )
        // This subscription can only happen here, after adUiManager has been built, because the
        // tracker was created before the UI manager existed.
        playbackProgressTracker.subscribePlaybackProgressTracker(adUiManager)

        // These two managers must be set before applyConfig, because the privacy property setters
        // it calls write to them.
        granularControlManager = OutGoingSignalsGranularControlManager(evtavioSettings)
        locationManager = EvtavioLocationManager(evtavioSettings)

        frequencyCapService = FrequencyCapService(sessionRepository)

        adStorageService = AdStorageService(amDebug)
        // Retrieval combines cached ad sequences from adStorageService with fresh requests through
        // adRequestManager.
        adRetrievalService = AdRetrievalService(adStorageService, adRequestManager)

        deviceManager = DeviceManager(
            context = context,
            handler = handler,
            amDebug = amDebug,
            buildVersionWrapper = BuildVersionWrapper(),
            audioFocusRequestBuilder = AudioFocusRequestBuilderWrapper(),
            playbackManager = playbackManager,
            pauseManager = pauseManager,
            evtavioSettings = evtavioSettings,
            errorHandler = errorHandler
        )

        // adManager must be built before callbackManager, which takes it as a dependency.
        adManager = AdManager(
            deviceManager = deviceManager,
            playbackManager = playbackManager,
            uiManager = adUiManager,
            openMeasurementManager = openMeasurementManager,
            frequencyCapService = frequencyCapService,
            evtavioSettings = evtavioSettings,
            amDebug = amDebug,
            adRetrievalService = adRetrievalService,
            volumeService = volumeService
        )

        callbackManager = CallbackManager(
            amDebug = amDebug,
            playbackManager,
            adManager,
            evtavioSettings,
            clickthroughManager
        )

        // SUCCESS is fired before applyConfig, sessionBuilder and adCachingManager are set up.
        callbackManager.fireOnSDKInitializedCallback(InitializationStatus.SUCCESS)

        // The config is applied in a fixed order, so the geolocation and contextual-only flags
        // interact. For example, sendGeoLocation = true with onlySendContextualSignals = true
        // first turns geolocation on and clears contextual-only. The later contextual setter then
        // turns geolocation back off, leaving geo false and contextual-only true.
        applyConfig(config)

        // sessionBuilder must be assigned before determineAdvertisingInfo at the next step, which
        // subscribes it. Otherwise that call would throw on the uninitialized lateinit field.
        sessionBuilder = SessionRequestBuilder(
            deviceUtility = deviceUtility,
            regulatoryService = regulatoryService,
            evtavioSettings = evtavioSettings,
            sdkVersion = sdkVersion,
            advertisingIdUtility = advertisingIdUtility,
            volumeService = volumeService,
            deviceId = deviceId
        )

        determineAdvertisingInfo()

        val sessionManager = SessionManager(
            amDebug = amDebug,
            networkModule = networkModule,
            sessionRequestBuilder = sessionBuilder,
            sessionConfigurationBuilder = SessionConfigurationBuilder(),
            apiKey = evtavioSettings.apiKey,
            sessionRepository = sessionRepository,
            errorHandler = errorHandler
        )

        // The builder gets its SessionManager only after the manager is created, because the
        // SessionManager is itself constructed with this builder.
        sessionBuilder.setSessionManager(sessionManager, context)

        adCachingManager = AdCachingManager(
            adRequestManager,
            sessionRepository,
            adStorageService,
            context,
            adManager,
            sessionManager,
            isTestAds
        )
    }

    private fun applyConfig(config: EvtavioConfig?) {
        // Each flag is applied only when both config and that field are non-null; otherwise the
        // current value is kept.
        config?.forceTestAds?.let { forceTestAds = it }
        config?.sendGeoLocation?.let { sendGeoLocation = it }
        config?.sendAdvertisingId?.let { sendAdvertisingId = it }
        config?.sendAndroidIdAsAFallback?.let { sendAndroidIdAsAFallback = it }
        config?.doNotSendAnyDeviceIdsForNonConsentedUsers?.let { doNotSendAnyDeviceIdsForNonConsentedUsers = it }
        config?.onlySendContextualSignals?.let { onlySendContextualSignals = it }
        config?.sendConsentStrings?.let { sendConsentStrings = it }
    }

    private fun hasBackgroundPermission(context: Context): Boolean {
        // Below Android P the check passes without consulting permissionUtility.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.P ||
                permissionUtility.hasBackgroundPermission(context)
    }

    // Subscribes an observer to the SDK's public callbacks.
    fun setCallbacks(observer: IEvtavioCallback) {
        // callbackManager is assigned on both the success and the failure path of init, so this
        // works even after a failed initialization.
        callbackManager.subscribePublicCallback(observer)
    }

    fun removeCallbacks(observer: IEvtavioCallback) {
        callbackManager.unsubscribeCallbacks(observer)
    }

    /**
     * Unsubscribes the internal callbacks of the managers that were built, cleans up the ad cache
     * and clears the singleton, so the next getInstance() call creates a new instance.
     */
    fun release() {
        // This call is not guarded, because callbackManager is always set by init.
        callbackManager.unsubscribeInternalCallbacks()
        if (::playbackManager.isInitialized) playbackManager.unsubscribeCallbacks()
        if (::deviceManager.isInitialized) deviceManager.unsubscribeCallbacks()
        if (::adUiManager.isInitialized) adUiManager.unsubscribeCallbacks()
        if (::trackingEventManager.isInitialized) trackingEventManager.unsubscribeCallbacks()
        if (::playbackProgressTracker.isInitialized) playbackProgressTracker.unsubscribeCallbacks()
        if (::openMeasurementManager.isInitialized) openMeasurementManager.unsubscribeCallbacks()
        if (::adManager.isInitialized) adManager.unsubscribeCallback()
        if (::adCachingManager.isInitialized) adCachingManager.cleanup()
        // Clearing the reference happens outside the synchronized block. A getInstance call after
        // this builds a fresh instance that runs initialize() again.
        instance = null
    }

    /**
     * The eCPM comes from the cached country settings for the ad unit's placement, divided by one
     * million. For example, a stored value of 2,500,000 yields 2.5. When no country, ad or ecpm
     * entry exists, the amount is 0 and the currency is "USD".
     */
    fun getAdCPM(adUnitId: String): AdEcpm {
        val placement = AdUnitUtility.adUnitToConfig(adUnitId).second

        val ecpmObject =
            sessionRepository.getCountry()?.ads?.find { it.placement == placement }?.ecpm

        return AdEcpm(
            amount = (ecpmObject?.value ?: 0f) / 1_000_000,
            currency = ecpmObject?.currency?.name ?: "USD"
        )
    }

    /**
     * A cached ad sequence for this ad unit counts as available without consulting the session's
     * country settings.
     */
    internal fun getAdAvailability(adUnit: String): Boolean {
        val placement = AdUnitUtility.adUnitToConfig(adUnit).second

        val isAdSequenceCached = adStorageService.cachedAdSequenceExists(adUnit)

        return isAdSequenceCached || requestAdAvailability(placement)
    }

    /**
     * Foreground play requires a configuration and background mode requires none. For example,
     * background mode with a configuration prints a hint and returns, and so does foreground mode
     * with a null configuration.
     */
    internal fun <T : AdConfiguration> requestAndPlayAd(
        context: Context,
        adUnitId: String,
        configuration: T?,
        moment: Moment?
    ) {
        // The advertising id lookup is restarted on every play request. A failure is only logged,
        // so playback still proceeds.
        try {
            determineAdvertisingInfo()
        } catch (e: Exception) {
            amDebug.log("Failed to get Advertising id: ${e.message}")
        }
        if (backgroundModeEnabled && configuration != null) {
            amDebug.print("To play an ad in background mode, please use the following function: playBackgroundAd(adUnit: String).")
            return
        }

        if (configuration == null && !backgroundModeEnabled) {
            amDebug.print("To play an ad, please use the following function: playAd.")
            return
        }

        // Destructured with var so that the banner size can be overridden: a BACKGROUND placement
        // always plays with NO_BANNER, whatever size the ad unit parsed to.
        var (parsedBannerSize, placement) = AdUnitUtility.adUnitToConfig(adUnitId)
        if (placement == Placement.BACKGROUND) {
            parsedBannerSize = InternalBannerSize.NO_BANNER
        }

        // isTestAds is read at call time, so a forceTestAds change after initialization affects
        // the requests made here.
        adManager.requestAndPlayAdSegment(
            context = context,
            configuration = configuration,
            isTestAds = isTestAds,
            adUnitId = adUnitId,
            bannerSize = parsedBannerSize,
            placement = placement,
            moment = moment
        )
    }

    internal fun stopAd() {
        adManager.stopAd()
    }

    /**
     * A skip is refused only when an audio ad is loaded and has not yet enabled its skip button.
     * With no audio ad, the request goes straight to adManager.
     */
    internal fun skipAd() {
        val audioAd = playbackManager.audioAd

        if (audioAd != null && !audioAd.showSkipBtn) {
            amDebug.log("Skip request denied: Ad not yet eligible for skipping.")
            return
        }

        adManager.skipAd()
    }

    internal fun pauseLifeCycle() {
        // This reads the flag from evtavioSettings, not the constructor parameter. In background
        // mode the app going to the background does not pause the ad.
        if (!evtavioSettings.backgroundModeEnabled) {
            playbackManager.isLifeCyclePaused = true
            pauseManager.addPauseReason(PauseAdEnum.AppInBackground)
        }
    }

    /**
     * Pause reasons are kept per cause, so this manual pause is independent of the AppInBackground
     * reason. The ad stays paused until every reason is removed.
     */
    internal fun pauseAd() {
        pauseManager.addPauseReason(PauseAdEnum.PauseMethodCalled)
    }

    /**
     * Only the manual reason is removed. If the app is still in the background, AppInBackground
     * keeps the ad paused.
     */
    internal fun resumePausedAd() {
        pauseManager.removePauseReason(PauseAdEnum.PauseMethodCalled)
    }

    /**
     * As in pauseLifeCycle, the settings flag decides, so nothing is resumed here in background
     * mode.
     */
    internal fun resumeLifeCycle() {
        if (!evtavioSettings.backgroundModeEnabled) {
            deviceManager.onApplicationFocusRestored()
            pauseManager.removePauseReason(PauseAdEnum.AppInBackground)
        }
    }

    /**
     * A new client is created on each call, and both subscribers must already be initialized. That
     * is why initialize() calls this only after sessionBuilder is built.
     */
    private fun determineAdvertisingInfo() {
        val client = EvtavioAdvertisingIdClient(context, amDebug)
        client.subscribeAdvertisingIdClient(adRequestManager)
        client.subscribeAdvertisingIdClient(sessionBuilder)
        client.start()
    }

    /**
     * A plain wrapper over isTestAds.
     */
    internal var forceTestAds: Boolean
        get() = isTestAds
        set(value) {
            isTestAds = value
        }

    /**
     * Turning geolocation on also clears onlySendContextualSignals, because the two options
     * exclude each other. Turning it off leaves the contextual flag unchanged.
     */
    internal var sendGeoLocation: Boolean
        get() = locationManager.getSendGeoLocation()
        set(value) {
            locationManager.setSendGeoLocation(value)
            if (value) {
                granularControlManager.setOnlySendContextualSignals(false)
            }
        }

    internal var sendAdvertisingId: Boolean
        get() = granularControlManager.getSendAdvertisingId()
        set(value) {
            granularControlManager.setSendAdvertisingId(value)
        }

    internal var sendAndroidIdAsAFallback: Boolean
        get() = granularControlManager.getSendAndroidIdAsAFallback()
        set(value) {
            granularControlManager.setSendAndroidIdAsAFallback(value)
        }

    internal var doNotSendAnyDeviceIdsForNonConsentedUsers: Boolean
        get() = granularControlManager.getDoNotSendAnyDeviceIdsForNonConsentedUsers()
        set(value) {
            granularControlManager.setDoNotSendAnyDeviceIdsForNonConsentedUsers(value)
        }

    /**
     * The mirror of sendGeoLocation: enabling contextual-only signals forces geolocation off,
     * while disabling it does not turn geolocation back on.
     */
    internal var onlySendContextualSignals: Boolean
        get() = granularControlManager.getOnlySendContextualSignals()
        set(value) {
            granularControlManager.setOnlySendContextualSignals(value)
            if (value) {
                locationManager.setSendGeoLocation(false)
            }
        }

    internal var sendConsentStrings: Boolean
        get() = regulatoryService.getSendConsentStrings()
        set(value) {
            regulatoryService.setSendConsentStrings(value)
        }

    /**
     * Status comes from two sources. It is IDLE while no ad segment has started; otherwise it is
     * PAUSED if any pause reason remains, or PLAYING if none does.
     */
    fun getAdStatus(): AdStatus {
        if (!adManager.adSegmentStarted) {
            return AdStatus.IDLE
        }

        return if (pauseManager.hasPauseReasons) {
            AdStatus.PAUSED
        } else {
            AdStatus.PLAYING
        }
    }

    /**
     * Placement names are compared in lowercase. If the country, its ad list or a matching
     * placement is missing, the lookup falls back to reporting the ad as available rather than
     * blocking it.
     */
    private fun requestAdAvailability(placement: Placement): Boolean {
        val placementString = placement.name.lowercase()
        val availability = sessionRepository.getCountry()?.ads
            ?.find { it.placement.name.lowercase() == placementString }?.available
        if (availability == null) {
            amDebug.log("Ad availability not found for placement: $placement")
            return true
        }
        return availability
    }
}
