/*
 * One placement's availability flag and eCPM within a country's ad list.
 */
package com.evtavio.sdk.data.responses

import com.evtavio.sdk.data.enums.Placement

data class CountryAd(
    val placement: Placement,
    val available: Boolean,
    val ecpm: ECPM
)
