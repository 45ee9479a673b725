/*
 * Builds and sends an ad request, then turns the reply into a list of audio ads, each with a
 * companion banner. requestAd checks that the settings hold an API key and a bundle ID.
 * getAdsResponse then calls getAd, which builds the request body in createAdRequest and sends it
 * through an API client made for that request; its base and path URLs depend on whether the stored
 * advertising id is valid. A successful reply is mapped ad by ad through createAudioAd and
 * createCompanionBanner, with each banner image either downloaded or replaced by a bundled
 * fallback. Failed replies and thrown exceptions go through handleAdRequestFailure, which returns
 * a result with no list. The advertising id is shared state: the onAdvertisingIdRetrieve callback
 * writes it, and the request-building and URL-choosing code reads it.
 */
package com.evtavio.sdk.managers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import com.evtavio.sdk.R
import com.evtavio.sdk.data.enums.AdRequestResult
import com.evtavio.sdk.data.enums.InternalBannerSize
import com.evtavio.sdk.data.enums.Placement
import com.evtavio.sdk.data.models.EvtavioCompanionBanner
import com.evtavio.sdk.data.models.BannerContent
import com.evtavio.sdk.data.models.CompanionBanner
import com.evtavio.sdk.data.models.InternalAudioAd
import com.evtavio.sdk.data.models.Moment
import com.evtavio.sdk.data.network.ImageDownloadService
import com.evtavio.sdk.data.network.RemoteDataSource
import com.evtavio.sdk.data.network.Resource
import com.evtavio.sdk.data.requests.App
import com.evtavio.sdk.data.requests.EvtavioAdRequest
import com.evtavio.sdk.data.requests.Creative
import com.evtavio.sdk.data.requests.Device
import com.evtavio.sdk.data.requests.Impression
import com.evtavio.sdk.data.requests.Platform
import com.evtavio.sdk.data.requests.PlatformName
import com.evtavio.sdk.data.requests.Regs
import com.evtavio.sdk.data.requests.Sdk
import com.evtavio.sdk.data.requests.Session
import com.evtavio.sdk.data.requests.Settings
import com.evtavio.sdk.data.requests.Size
import com.evtavio.sdk.data.requests.ThirdPartyDeviceID
import com.evtavio.sdk.data.responses.Ad
import com.evtavio.sdk.data.responses.EvtavioAds
import com.evtavio.sdk.interfaces.managers.IAdRequestManager
import com.evtavio.sdk.interfaces.utility.IAMDebug
import com.evtavio.sdk.interfaces.utility.IAdvertisingIdClientCallback
import com.evtavio.sdk.interfaces.utility.IAdvertisingIdUtility
import com.evtavio.sdk.interfaces.utility.IDeviceUtility
import com.evtavio.sdk.interfaces.utility.IRegulatoryService
import com.evtavio.sdk.interfaces.utility.ISafeCall
import com.evtavio.sdk.repositories.SessionRepository
import com.evtavio.sdk.services.VolumeService
import com.evtavio.sdk.services.exceptionhandler.ErrorHandler
import com.evtavio.sdk.services.exceptionhandler.UnknownError
import com.evtavio.sdk.utility.ApiStatusCodes
import retrofit2.Response

/**
 * Sent as the name field of the Sdk block in every request body.
 */
private const val SDK_TYPE = "ANDROID"

/**
 * Implements IAdvertisingIdClientCallback so the advertising id can be pushed in from outside. The
 * advertisingId field it stores is read on every request, both as the id passed to createAdRequest
 * and for choosing the tracking or non-tracking URLs.
 */
internal class AdRequestManager(
    val amDebug: IAMDebug,
    private val deviceId: String?,
    private val sdkVersion: String,
    private val networkModule: NetworkModule,
    private val advertisingIdUtility: IAdvertisingIdUtility,
    private val deviceUtility: IDeviceUtility,
    private val evtavioSettings: EvtavioSettings,
    private val regulatoryService: IRegulatoryService,
    private val sessionRepository: SessionRepository,
    private val volumeService: VolumeService,
    private val errorHandler: ErrorHandler
) : IAdRequestManager, IAdvertisingIdClientCallback, ISafeCall {
    /**
     * Written only by onAdvertisingIdRetrieve; it keeps its initial value until that callback
     * runs.
     */
    private var advertisingId: String = ""
    /**
     * One downloader instance is shared by all requests and all ads this manager loads.
     */
    private val imageDownloadService = ImageDownloadService()
    /**
     * CPM is priced per thousand impressions, so dividing by this gives the revenue estimate for a
     * single impression.
     */
    private val revenueDivision = 1000f
    /**
     * Converts the skip-button delay from milliseconds to seconds; integer division drops any
     * remainder.
     */
    private val milliToSeconds = 1000L

    override suspend fun requestAd(
        context: Context,
        bannerSize: InternalBannerSize,
        adFormat: Placement,
        isTestAds: Boolean,
        isCached: Boolean,
        adUnitId: String,
        moment: Moment?
    ): Pair<AdRequestResult, List<InternalAudioAd>?> {
        // Guard clause: without both values no request is built, and the caller gets FAILED with a
        // null list.
        return if (evtavioSettings.apiKey == null || evtavioSettings.bundleId == null) {
            amDebug.print("Can't request and play ad: API key or bundle ID is missing. Please ensure the initialize function is called.")
            Pair(AdRequestResult.FAILED, null)
        } else {
            amDebug.log("Ad request started.")
            getAdsResponse(context, adFormat, bannerSize, isTestAds, isCached, adUnitId, moment)
        }
    }

    private suspend fun getAdsResponse(
        context: Context,
        placement: Placement,
        bannerSize: InternalBannerSize,
        isTestAds: Boolean,
        isCached: Boolean,
        adUnitId: String,
        moment: Moment? = null
    ): Pair<AdRequestResult, List<InternalAudioAd>?> {
        // The outer try catches exceptions thrown while getAd builds or sends the request; the
        // inner try covers mapping the reply. Both end in handleAdRequestFailure with no status
        // code, so neither records an error.
        return try {
            when (val result =
                getAd(context, placement, bannerSize, isTestAds, isCached, adUnitId, moment)) {
                is Resource.Success -> {
                    try {
                        handleAdRequestSuccess(context, result.value, placement, bannerSize, isCached)
                    } catch (e: Exception) {
                        handleAdRequestFailure(failureReason = e.message, isCached = isCached)
                    }
                }

                is Resource.Failed -> handleAdRequestFailure(
                    result.errorCode,
                    result.message,
                    isCached
                )

                is Resource.Loading -> Pair(AdRequestResult.FAILED, null)
            }
        } catch (e: Exception) {
            handleAdRequestFailure(failureReason = e.message, isCached = isCached)
        }
    }

    private suspend fun getAd(
        context: Context,
        placement: Placement,
        bannerSize: InternalBannerSize,
        isTestAds: Boolean,
        isCached: Boolean,
        adUnitId: String,
        moment: Moment? = null
    ) = safeApiCall {
        // requestAd has already rejected a null bundle ID, so the elvis branch only matters for
        // calls that reach here some other way.
        val bundleId = evtavioSettings.bundleId ?: ""
        val volume = volumeService.getCurrentVolume()
        // The request is built first: fetching the advertising id may update the path URL
        val request = createAdRequest(
            context = context,
            placement = placement,
            bannerSize = bannerSize,
            bundleId = bundleId,
            advertisingId = advertisingId,
            deviceId = deviceId,
            isTestAds = isTestAds,
            soundLevel = volume,
            sdkVersion = sdkVersion,
            isCached = isCached,
            adUnitId = adUnitId,
            moment = moment,
        )
        // The base URL, like the path URL, is picked after createAdRequest, so both follow the
        // tracking state of an id that the fetch has just delivered.
        val remoteDataSource = RemoteDataSource(getAdRequestBaseURL())
        // The API client is created anew for each request, so a changed request timeout or base
        // URL in the repository takes effect on the next call.
        val adsApi =
            networkModule.provideAdsApi(remoteDataSource, sessionRepository.requestTimeout)
        // Headers and the API key are read at send time, so they reflect the repository and
        // settings as they stand now.
        adsApi.getAd(
            pathUrl = getAdRequestPathURL(),
            request = request,
            apiKey = evtavioSettings.apiKey ?: "",
            headers = sessionRepository.getHeaders()
        )
    }

    /**
     * Chooses the tracking or non-tracking base URL from the validity of the advertising id held
     * in the field at call time.
     */
    private fun getAdRequestBaseURL(): String {
        return if (evtavioSettings.isAdvertisingIdValid(advertisingId)) {
            sessionRepository.getBaseTrackingURL()
        } else {
            sessionRepository.getBaseNonTrackingURL()
        }
    }

    /**
     * Uses the same test as getAdRequestBaseURL, so base and path stay matched as long as the id
     * does not change between the two calls.
     */
    private fun getAdRequestPathURL(): String {
        return if (evtavioSettings.isAdvertisingIdValid(advertisingId)) {
            sessionRepository.getPathTrackingURL()
        } else {
            sessionRepository.getPathNonTrackingURL()
        }
    }

    /**
     * Fills the banner image of audioAd in place and returns nothing. If the download yields
     * nothing, the bundled rectangle drawable is used and the banner is flagged as a backup.
     */
    private suspend fun loadImage(
        context: Context,
        imageUrl: String,
        audioAd: InternalAudioAd,
    ) {
        try {
            val imageData = imageDownloadService.downloadImage(imageUrl)
            // A null or zero-length download counts as a failed download and triggers the fallback
            // image.
            if (imageData == null || imageData.isEmpty()) {
                val fallbackImage = ContextCompat.getDrawable(
                    context,
                    R.drawable.fallback_banner_rectangle
                )?.toBitmap()
                audioAd.companionBanner?.image = fallbackImage
                audioAd.companionBanner?.backupBanner = true
                amDebug.print("Ad request completed.")
            } else {
                // BitmapFactory returns null for bytes it cannot decode, so the banner image can
                // end up null even after a non-empty download.
                val image = BitmapFactory.decodeByteArray(
                    imageData, 0, imageData.size
                )
                audioAd.companionBanner?.image = image
                amDebug.print("Ad request completed.")
            }

        } catch (e: Exception) {
            amDebug.log("Error while loading the image.")
        }
    }

    /**
     * Handles success response by mapping each ad with its associated image
     *
     * @param isCached if true, failures are only logged as debug output
     * @return Pair<AdRequestResult, MutableList<InternalAudioAd>?>
     */
    private suspend fun handleAdRequestSuccess(
        context: Context,
        response: Response<EvtavioAds>,
        placement: Placement,
        bannerSize: InternalBannerSize,
        isCached: Boolean
    ):
            Pair<AdRequestResult, MutableList<InternalAudioAd>?> {
        // Only the exact success status code is mapped; any other HTTP code, even another 2xx, is
        // handled as a failure.
        return if (response.code() == ApiStatusCodes.SUCCESS_CODE) {
            val ads = response.body()?.ads
            return if (ads.isNullOrEmpty()) {
                // An empty ad list is reported with the success status code, so the failure result
                // depends on how that code maps in handleAdRequestFailure.
                handleAdRequestFailure(
                    failureCode = response.code(),
                    failureReason = "response.body()?.ads is null or empty",
                    isCached = isCached
                )
            } else {
                val listOfAd = mutableListOf<InternalAudioAd>()
                // Ads are processed one at a time and each image download finishes before the next
                // ad starts. The result list therefore keeps the server's order, and total time
                // grows with the number of ads.
                ads.forEach { ad ->
                    val audioAd = createAudioAd(
                        ad,
                        placement,
                        bannerSize
                    )
                    val url = ad.creative.companionBanner?.url
                    // Images are downloaded only when background mode is on and the ad has a
                    // banner URL; otherwise the bundled fallback bitmap is used.
                    if (evtavioSettings.backgroundModeEnabled && url != null) {
                        loadImage(context, url, audioAd)
                    } else {
                        val fallbackDrawable = ContextCompat.getDrawable(
                            context,
                            R.drawable.fallback_banner_rectangle
                        )
                        audioAd.companionBanner?.image = fallbackDrawable?.toBitmap()
                    }
                    listOfAd.add(audioAd)
                }
                amDebug.log("Ad request completed.")
                Pair(AdRequestResult.FINISHED, listOfAd)
            }
        } else {
            handleAdRequestFailure(
                failureCode = response.code(),
                failureReason = response.message(),
                isCached = isCached
            )
        }

    }

    private fun createAudioAd(
        audioAd: Ad,
        placement: Placement,
        bannerSize: InternalBannerSize
    ): InternalAudioAd {
        // Example: a minimum of 5500 ms becomes 5 seconds, so a 5-second creative on a SKIPPABLE
        // placement is marked skippable, but a 4-second one is not.
        val skipButtonVisibilityDelay =
            sessionRepository.getMinAdDurationForSkipButtonToAppear() / milliToSeconds
        val isSkippable =
            placement == Placement.SKIPPABLE && audioAd.creative.duration >= skipButtonVisibilityDelay
        return InternalAudioAd(
            estimatedRevenue = audioAd.cpm.value / revenueDivision,
            cpm = audioAd.cpm,
            adDuration = audioAd.creative.duration,
            id = audioAd.id,
            audioAdURL = audioAd.creative.url,
            trackingEvents = audioAd.creative.trackingEvents,
            companionBannerTrackingEvents = audioAd.creative.companionBanner?.trackingEvents,
            verification = audioAd.verification,
            placement = placement,
            companionBanner = createCompanionBanner(audioAd, bannerSize),
            isSkippable = isSkippable
        )
    }

    /**
     * The image is never passed here, so the banner starts with no bitmap; the caller fills it
     * afterwards from a download or the fallback.
     */
    private fun createCompanionBanner(
        audioAd: Ad,
        bannerSize: InternalBannerSize,
        image: Bitmap? = null,
    ): CompanionBanner {
        val allowMarkup = sessionRepository.getAllowMarkup()
        val audioAdCompanionBanner = audioAd.creative.companionBanner
        val markup = audioAdCompanionBanner?.markup

        // HTML markup is used only when the session allows markup and the creative supplies a
        // non-empty one. Otherwise the banner falls back to image content, whose URL may be null
        // when the creative has no banner.
        val content = if (allowMarkup && !markup.isNullOrEmpty()) {
            BannerContent.HtmlContent(markup)
        } else {
            BannerContent.ImageContent(audioAdCompanionBanner?.url)
        }

        return EvtavioCompanionBanner(
            size = bannerSize,
            content = content,
            image = image,
            isBackupBanner = audioAdCompanionBanner == null,
            clickThroughURL = audioAdCompanionBanner?.clickthroughUrl
        )
    }

    /**
     * Maps a failure to a result code and log message and always returns a null ad list. A null
     * failureCode, used for exceptions, falls through to the generic branch.
     */
    private fun handleAdRequestFailure(
        failureCode: Int? = null,
        failureReason: String? = null,
        isCached: Boolean
    ): Pair<AdRequestResult, MutableList<InternalAudioAd>?> {
        val result: AdRequestResult = when (failureCode) {
            ApiStatusCodes.NO_AD_AVAILABLE -> {
                logAdResult(isCached, "Ad request ended: no ad available.")
                AdRequestResult.NO_AD_AVAILABLE
            }

            ApiStatusCodes.INCORRECT_API -> {
                logAdResult(
                    isCached,
                    "Ad request failed: authentication error, please check that you have added your asset to the dashboard and your API key is correct."
                )
                AdRequestResult.FAILED
            }

            else -> {
                // This branch passes isCached as true, so generic failures always go to the debug
                // log whatever the request's cached flag.
                logAdResult(isCached = true, message = "Ad request failed. Error: $failureReason")
                AdRequestResult.FAILED
            }
        }

        // Only HTTP 4xx and 5xx codes are reported to the error handler; for example, 404 is
        // recorded and a null code from an exception is not.
        if (failureCode != null && failureCode in 400..599) {
            errorHandler.recordError(
                UnknownError(
                    code = failureCode,
                    message = failureReason
                )
            )
        }

        return Pair(result, null)
    }

    /**
     * Cached requests log their messages quietly, while other requests print them for the
     * integrating developer.
     */
    private fun logAdResult(isCached: Boolean, message: String) {
        if (isCached) {
            amDebug.log(message)
        } else {
            amDebug.print(message)
        }
    }

    private suspend fun createAdRequest(
        context: Context,
        placement: Placement,
        bannerSize: InternalBannerSize,
        bundleId: String,
        advertisingId: String,
        deviceId: String?,
        isTestAds: Boolean,
        soundLevel: Float,
        sdkVersion: String,
        isCached: Boolean,
        adUnitId: String,
        moment: Moment? = null,
    ): EvtavioAdRequest {
        // The advertising id is fetched while the request is built. getAd therefore chooses its
        // URLs only after this call returns.
        val thirdPartyDeviceId: ThirdPartyDeviceID =
            advertisingIdUtility.fetchAdvertisingId(advertisingId, deviceId)
        val app =
            App(
                bundleId = bundleId,
                version = context.resources.getString(R.string.app_name)
            )

        val settings =
            Settings(
                backgroundMode = evtavioSettings.backgroundModeEnabled,
                sendGeoLocation = evtavioSettings.sendGeoLocation,
                sendConsentStrings = regulatoryService.getSendConsentStrings(),
                trackingPreference = evtavioSettings.trackingPreference,
            )
        val sdk =
            Sdk(
                name = SDK_TYPE,
                version = sdkVersion,
                settings = settings
            )

        val platform = Platform(
            name = PlatformName.ANDROID,
            version = sdkVersion
        )

        val device: Device = deviceUtility.createDevice(
            context = context,
            platform = platform,
            deviceId = thirdPartyDeviceId,
            evtavioDeviceId = deviceId,
            soundLevel = soundLevel,
            isInternalDeviceIdAvailable = evtavioSettings.isDeviceIdAvailable
        )

        val width: Int
        val height: Int
        // The requested banner slot is sent with fixed pixel sizes: 320×50 for the leaderboard and
        // 300×250 for the medium rectangle. Any other size is sent as 0×0.
        if (bannerSize == InternalBannerSize.MOBILE_LEADERBOARD) {
            width = 320
            height = 50
        } else if (bannerSize == InternalBannerSize.MEDIUM_RECTANGLE) {
            width = 300
            height = 250
        } else {
            width = 0
            height = 0
        }

        val session = Session(sessionRepository.getSessionId())
        // The impression carries the placement, the cached and test flags, the MIME types the SDK
        // accepts and the banner slot. Markup permission is read from the same repository value
        // that createCompanionBanner later checks.
        val impression =
            Impression(
                test = isTestAds,
                maxAds = sessionRepository.getMaxAds(),
                cached = isCached,
                contentRating = regulatoryService.getContentRating(),
                unitId = adUnitId,
                placement = placement,
                creative = Creative(
                    mimeTypes = sessionRepository.getAudioMimeTypes(),
                    companionBanner = com.evtavio.sdk.data.requests.CompanionBanner(
                        size = Size(
                            width = width,
                            height = height
                        ),
                        mimeTypes = sessionRepository.getBannerMimeTypes(),
                        allowMarkup = sessionRepository.getAllowMarkup()
                    )
                ),
                moments = getMomentsArray(moment)
            )

        // The regulatory flags come from the session repository, and the consent strings come from
        // the regulatory service, all read at build time.
        val regs = Regs(
            gdprApplies = sessionRepository.getGdprApplies(),
            coppaApplies = sessionRepository.getCoppaApplies(),
            gpp = regulatoryService.getGppString(),
            tc = regulatoryService.getTcString(),
            usPrivacy = regulatoryService.getUsPrivacyString(),
        )

        return EvtavioAdRequest(
            session = session,
            app = app,
            device = device,
            impression = impression,
            sdk = sdk,
            regs = regs,
            developerData = null
        )
    }

    /**
     * Stores the advertising id once it has been retrieved
     *
     * @param advertisingId
     */
    override fun onAdvertisingIdRetrieve(advertisingId: String) {
        // Plain assignment with no synchronisation; a request already in flight may read the old
        // or the new value.
        this.advertisingId = advertisingId
    }

    /**
     * Maps the given moment to an array of moments, empty when no moment is given
     *
     * @param moment
     * @return
     */
    private fun getMomentsArray(moment: Moment?): Array<Moment> {
        // With no moment, the request carries an empty array rather than null.
        if (moment == null) {
            return arrayOf()
        }
        // The output is a new Moment holding only amid and customEventName, so it never has more
        // than one element.
        return arrayOf(Moment(moment.amid, moment.customEventName))
    }

}
