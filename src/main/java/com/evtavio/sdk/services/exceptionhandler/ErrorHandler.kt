/*
 * Builds one error report per recordError call from the error, the optional ad id, the bundle id,
 * the device time and the session id. The report is then posted on the IO dispatcher, so the
 * caller never waits on the network. safeApiCall turns any throw in the send into a Failed result.
 */
package com.evtavio.sdk.services.exceptionhandler

import com.evtavio.sdk.data.network.RemoteDataSource
import com.evtavio.sdk.data.network.Resource
import com.evtavio.sdk.data.requests.ErrorRequestModel
import com.evtavio.sdk.interfaces.utility.IAMDebug
import com.evtavio.sdk.interfaces.utility.ISafeCall
import com.evtavio.sdk.managers.EvtavioSettings
import com.evtavio.sdk.managers.NetworkModule
import com.evtavio.sdk.repositories.SessionRepository
import com.evtavio.sdk.utility.ApplicationUtility
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Reports errors to the session's error URL, with the ad, app, device time and session they
 * happened in. Sending runs in the background and a failed report is only logged.
 */
class ErrorHandler internal constructor(
    private val amDebug: IAMDebug,
    private val evtavioSettings: EvtavioSettings,
    private val networkModule: NetworkModule,
    private val sessionRepository: SessionRepository
) : ISafeCall {

    /**
     * The report is built on the calling thread, so its time and session id are those at the
     * moment of the call, not of the send.
     */
    fun recordError(error: BaseEvtavioError, adId: String? = null) {
        amDebug.log("Error ${error.code}: ${error.message}")
        val report = ErrorRequestModel(
            ad = adId?.let { ErrorRequestModel.ErrorAd(it) },
            app = ErrorRequestModel.ErrorApp(evtavioSettings.bundleId ?: ""),
            device = ErrorRequestModel.ErrorDevice(
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(Date())
            ),
            error = ErrorRequestModel.Error(error.code, error.message),
            errorSession = ErrorRequestModel.ErrorSession(sessionRepository.getSessionId())
        )
        // A new scope per report, tied to no lifecycle, so the send can still run after the caller
        // is gone.
        CoroutineScope(Dispatchers.IO).launch {
            val result = safeApiCall {
                // Splitting inside safeApiCall means a malformed error URL throws there and ends
                // as a Failed result instead of escaping the coroutine; a fresh API is built for
                // every report.
                val (baseUrl, path) = ApplicationUtility.splitURL(sessionRepository.getErrorURL())
                networkModule.provideAdsApi(RemoteDataSource(baseUrl), sessionRepository.requestTimeout)
                    .sendError(path, report, evtavioSettings.apiKey ?: "")
            }
            if (result !is Resource.Success) {
                amDebug.log("Failed to send error report.")
            }
        }
    }
}
