/*
 * Requests a session from the remote API on a background coroutine and applies the result to the
 * session repository. requestSession builds the API client and the request body, wraps the call in
 * safeApiCall, and passes the resulting Resource to either the success path or the error path. The
 * success path stores the session ID and configuration, then notifies the registered callbacks.
 * Every failure, whether a thrown exception, a Failed resource or an unusable HTTP response, ends
 * in handleSessionError, which reverts critical configuration values to defaults before logging.
 */
package com.evtavio.sdk.managers

import android.content.Context

import com.evtavio.sdk.data.network.RemoteDataSource
import com.evtavio.sdk.data.network.Resource
import com.evtavio.sdk.data.responses.SessionResponse
import com.evtavio.sdk.interfaces.managers.ISessionManager
import com.evtavio.sdk.interfaces.utility.IAMDebug
import com.evtavio.sdk.interfaces.utility.ISafeCall
import com.evtavio.sdk.repositories.SessionRepository
import com.evtavio.sdk.services.exceptionhandler.BaseEvtavioError
import com.evtavio.sdk.services.exceptionhandler.ErrorHandler
import com.evtavio.sdk.services.exceptionhandler.UnknownError

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import retrofit2.Response

internal class SessionManager (
    private val amDebug: IAMDebug,
    private val networkModule: NetworkModule,
    private val sessionRequestBuilder: ISessionRequestBuilder,
    private val sessionConfigurationBuilder: ISessionConfigurationBuilder,
    private val apiKey: String?,
    private val sessionRepository: SessionRepository,
    private val errorHandler: ErrorHandler,
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    ): ISessionManager, ISafeCall {

    /**
     * Callbacks run in list order after a session's ID and configuration are saved, on whatever
     * thread coroutineScope uses (Dispatchers.IO by default).
     */
    var onSessionUpdateSuccess: MutableList<() -> Unit> = mutableListOf()

    // fetch the configuration from the API
    override fun requestSession(context: Context) {

        // Returns at once; callers learn the outcome only through onSessionUpdateSuccess or the
        // repository's state.
        coroutineScope.launch {
            try {

                // The client is rebuilt on each request, using the repository's current timeout.
                val api = networkModule.provideAdsApi(
                    RemoteDataSource(networkModule.getSessionBaseUrl())
                    , sessionRepository.requestTimeout
                )

                val body = sessionRequestBuilder.createSessionRequest(context)

                val sessionResponse = safeApiCall {
                    // A null apiKey is still sent, as the literal "invalid_api_key".
                    api.getSession(body, apiKey ?: "invalid_api_key")
                }

                handleSessionResponse(sessionResponse)

            } catch (e: Exception) {

                // Exceptions from building the client or body land here too, so they share the
                // failed-response path.
                handleSessionError(UnknownError(message = "Session request failed: ${e.message}"))

            }
        }
    }

    private fun handleSessionResponse(resource: Resource<Response<SessionResponse>>) {
        if (resource is Resource.Success) {
            processSuccessfulResponse(resource.value)
        } else if (resource is Resource.Failed) {
            processFailedResponse(resource)
        } else {
            // Reached for any Resource that is neither Success nor Failed.
            handleSessionError(UnknownError(message = "Session request failed"))
        }
    }

    private fun processSuccessfulResponse(response: Response<SessionResponse>) {
        // This does not return: an unsuccessful Retrofit response has a null body, so session
        // below is null and the let block is skipped, keeping the success and error paths
        // exclusive.
        if (!response.isSuccessful || response.body()?.session == null) {
            handleSessionError(UnknownError(code = response.code(), message = "Session request failed: ${response.message()}"))
        }

        val session = response.body()?.session
        session?.let {
            amDebug.log("Initialisation succeeded.")
            saveSessionID(it.id)
            val sessionConfigurationEntity = sessionConfigurationBuilder.createSessionConfiguration(it.configuration)
            sessionRepository.updateConfiguration(sessionConfigurationEntity)
            // Callbacks run last so they observe the saved ID and the updated configuration.
            onSessionUpdateSuccess.forEach { callback -> callback() }
        }
    }

    private fun processFailedResponse(resource: Resource.Failed) {
        handleSessionError(UnknownError(code = resource.errorCode, message = "Session request failed: ${resource.message}"))
    }

    private fun handleSessionError(error: BaseEvtavioError) {
        // Reverting first puts defaults in place before anything is logged or recorded.
        sessionRepository.revertToDefaultConfigurationForCriticalValues()

        // Log the error and record server/client HTTP errors
        val message = error.message ?: "Unknown error."
        amDebug.log("Session request failed: $message")

        // Only codes in the HTTP 4xx/5xx range are recorded; other codes, such as a Failed
        // resource's errorCode outside that range, are only logged.
        if (error.code in 400..599) {
            errorHandler.recordError(error)
        }
    }

    private fun saveSessionID(sessionID: String){
        sessionRepository.setSessionId(sessionID)
    }
}
