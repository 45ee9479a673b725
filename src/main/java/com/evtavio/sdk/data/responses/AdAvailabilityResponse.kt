/*
 * Gson maps the JSON keys fill, geo and estimation onto these properties, renaming fill to
 * adsAvailable.
 */
package com.evtavio.sdk.data.responses

import com.google.gson.annotations.SerializedName

internal data class AdAvailabilityResponse(
    @SerializedName("fill") var adsAvailable: Boolean,
    @SerializedName("geo") var geo: String,
    @SerializedName("estimation") var estimation: Estimation,
)
