/*
 * Compares an ad error code with five ApiStatusCodes constants. For those codes handleAdErrors
 * returns at once, and any other code reaches the end of the method.
 */
package com.evtavio.sdk.managers

import com.evtavio.sdk.utility.ApiStatusCodes

internal class ErrorManager {

    fun handleAdErrors(errorCode: Int) {
        if (errorCode == ApiStatusCodes.FREQUENCY_CAP_REACHED ||
            errorCode == ApiStatusCodes.NO_AD_AVAILABLE ||
            errorCode == ApiStatusCodes.INCORRECT_API ||
            errorCode == ApiStatusCodes.INVALID_REQUEST_BODY ||
            errorCode == ApiStatusCodes.AD_NOT_FOUND
        ) {
            return
        }
    }
}
