/*
 * Models a request as loading, success with a value, or failure; the Nothing-typed cases fit any
 * Resource<T>.
 */
package com.evtavio.sdk.data.network

sealed class Resource<out T> {
    data class Loading(val loading: Boolean) : Resource<Nothing>()
    data class Success<out T>(val value: T) : Resource<T>()
    data class Failed(val errorCode: Int, val error: Throwable, val message: String?) :
        Resource<Nothing>()
}
