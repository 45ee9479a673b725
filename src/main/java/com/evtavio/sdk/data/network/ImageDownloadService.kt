/*
 * Fetches the raw bytes at any absolute URL through a Retrofit interface on an OkHttp client with
 * 7-second connect and read timeouts. It returns null instead of throwing when the fetch fails.
 */
package com.evtavio.sdk.data.network

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.ResponseBody

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Url

class ImageDownloadService {
    interface ImageApi {
        @GET
        suspend fun downloadImage(@Url imageUrl: String): ResponseBody
    }

    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(7, TimeUnit.SECONDS)
        .readTimeout(7, TimeUnit.SECONDS)
        .build()

    private val retrofit = Retrofit.Builder()
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .baseUrl("https://example.com/") // Dummy base URL, required
        .build()

    private val imageApi: ImageApi = retrofit.create(ImageApi::class.java)

    suspend fun downloadImage(imageUrl: String): ByteArray? {
        return withContext(Dispatchers.IO) {
            try {
                imageApi.downloadImage(imageUrl).bytes()
            } catch (e: Exception) {
                null
            }
        }
    }
}
