package com.evtavio.sdk.utility

/**
 * HTTP status codes the ad server answers with.
 */
internal object ApiStatusCodes {
    const val SUCCESS_CODE = 200
    const val NO_AD_AVAILABLE = 204
    const val INVALID_REQUEST_BODY = 400
    const val INCORRECT_API = 401
    const val AD_NOT_FOUND = 404
    const val FREQUENCY_CAP_REACHED = 429
}
