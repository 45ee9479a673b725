package com.evtavio.sdk.data.network

import com.evtavio.sdk.data.requests.ErrorRequestModel
import com.evtavio.sdk.data.requests.EvtavioAdRequest
import com.evtavio.sdk.data.requests.EvtavioSessionRequest
import com.evtavio.sdk.data.responses.EvtavioAds
import com.evtavio.sdk.data.responses.SessionResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * The ad server's API. The session path is relative to the session base URL; ad, tracking and
 * error requests go to the URLs the session hands out, split into base and path.
 */
internal interface EvtavioApi {
    @POST
    suspend fun getAd(
        @Url pathUrl: String,
        @Body request: EvtavioAdRequest,
        @Header(API_KEY_HEADER) apiKey: String,
        @HeaderMap headers: Map<String, String>
    ): Response<EvtavioAds>

    @POST("v1/session")
    suspend fun getSession(
        @Body body: EvtavioSessionRequest,
        @Header(API_KEY_HEADER) apiKey: String
    ): Response<SessionResponse>

    @GET
    suspend fun sendPlaybackIntervalEvents(@Url path: String): Response<Unit>

    @POST
    suspend fun sendError(
        @Url path: String,
        @Body error: ErrorRequestModel,
        @Header(API_KEY_HEADER) apiKey: String
    ): Response<Unit>

    companion object {
        const val API_KEY_HEADER = "X-API-KEY"
    }
}
