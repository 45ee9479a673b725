package com.evtavio.sdk.data.callbacks

/**
 * eCPM of an ad unit's placement for the current session's country.
 */
data class AdEcpm(val amount: Float, val currency: String)
