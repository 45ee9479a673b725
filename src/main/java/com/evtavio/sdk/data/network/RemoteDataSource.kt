/*
 * Builds Retrofit API implementations, each on a new OkHttp client with the given timeout in
 * seconds and fixed headers on every request. Gson maps snake_case JSON keys to camelCase fields.
 * An injected base URL is used with a trailing slash ensured. Without one, a placeholder is set
 * and callers must pass absolute URLs.
 */
package com.evtavio.sdk.data.network

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import java.util.concurrent.TimeUnit

import javax.inject.Inject

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RemoteDataSource @Inject constructor(private val baseUrl: String?) {
    fun <Api> buildApi(api: Class<Api>, timeout: Long, userAgent: String): Api {
        val okHttpClient = buildOkHttpClient(timeout, userAgent)
        val gson: Gson = GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create()

        val retrofit = if (baseUrl != null) {
            val baseUrlWithFix =
                if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/" //Fix for potential baseUrl slash issue
            Retrofit.Builder()
                .baseUrl(baseUrlWithFix)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
        } else {
            Retrofit.Builder()
                .baseUrl("https://example.com/") // Dummy base URL, required; callers give full URLs
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
        }
        return retrofit.create(api)
    }

    /**
     * Each call builds a separate client, so APIs created here share no connection pool.
     */
    private fun buildOkHttpClient(timeout: Long, userAgent: String) =
        OkHttpClient.Builder().apply {
            connectTimeout(timeout, TimeUnit.SECONDS) //seconds
            readTimeout(timeout, TimeUnit.SECONDS) //seconds

            // Rebuilds each request with Accept: application/json, and adds a User-Agent header
            // only when the given string is non-empty.
            addInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response {
                    val newRequest = chain.request().newBuilder()

                    newRequest.addHeader("Accept", "application/json")
                    if (userAgent.isNotEmpty()) {
                        newRequest.addHeader("User-Agent", userAgent)
                    }
                    return chain.proceed(newRequest.build())
                }
            })
        }.build()
}
