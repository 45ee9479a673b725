package com.evtavio.sdk.interfaces.utility

import com.evtavio.sdk.data.network.Resource
import retrofit2.HttpException

interface ISafeCall {
    /**
     * Turns a throw into Failed: an HTTP error keeps its status code, any other failure gets 600.
     */
    suspend fun <T> safeApiCall(apiCall: suspend () -> T): Resource<T> {
        return try {
            Resource.Success(apiCall())
        } catch (e: Exception) {
            Resource.Failed((e as? HttpException)?.code() ?: 600, e, e.message)
        }
    }
}
