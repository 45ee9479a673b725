/*
 * Impression parameters: unit, placement, creative, ad limit and flags; only moments has a default
 * (null), so contentRating must still be passed even when null.
 */
package com.evtavio.sdk.data.requests

import com.evtavio.sdk.data.enums.Placement
import com.evtavio.sdk.data.models.Moment

internal data class Impression (
    val test: Boolean,
    val maxAds: Int,
    val cached: Boolean,
    val contentRating: String?,
    val unitId: String,
    val placement: Placement,
    val creative: Creative,
    val moments: Array<Moment>? = null
)
