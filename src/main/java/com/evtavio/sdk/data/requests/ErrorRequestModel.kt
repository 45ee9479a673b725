package com.evtavio.sdk.data.requests

/**
 * Payload of an error report. All fields are nullable and default to null, so any part that
 * cannot be determined (e.g. the ad or the session) can be left out.
 */
internal data class ErrorRequestModel (
    val ad: ErrorAd? = null,
    val app: ErrorApp? = null,
    val device: ErrorDevice? = null,
    val error: Error? = null,
    val errorSession: ErrorSession? = null
) {
    data class ErrorAd (
        val id: String
    )

    data class ErrorApp (
        var bundleId: String
    )

    data class ErrorDevice (
        val time: String
    )

    /**
     * The code is always required; the message may be left null.
     */
    data class Error (
        val code: Int,
        val message: String? = null
    )

    /**
     * Both the session and its id are optional.
     */
    data class ErrorSession (
        val id: String? = null
    )
}
