package com.evtavio.sdk.managers

import android.content.Context
import com.evtavio.sdk.R
import com.evtavio.sdk.data.network.EvtavioApi
import com.evtavio.sdk.data.network.RemoteDataSource
import com.evtavio.sdk.interfaces.utility.IAMDebug

/**
 * Builds the ad server API; the session base URL is the one setting that points the SDK at a
 * server.
 */
internal class NetworkModule(
    private val context: Context,
    amDebug: IAMDebug
) {
    fun getSessionBaseUrl(): String? = context.getString(R.string.default_session)

    // requestTimeout is in seconds.
    fun provideAdsApi(remoteDataSource: RemoteDataSource, requestTimeout: Long): EvtavioApi =
        remoteDataSource.buildApi(EvtavioApi::class.java, requestTimeout, System.getProperty("http.agent") ?: "")
}
