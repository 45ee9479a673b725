/*
 * Holds a float amount together with the Currency it is expressed in.
 */
package com.evtavio.sdk.data.responses

import com.evtavio.sdk.data.enums.Currency

data class ECPM(
    val value: Float,
    val currency: Currency
)
