/*
 * Links one Placement to a Float threshold, and neither may be null.
 */
package com.evtavio.sdk.data.responses

import com.evtavio.sdk.data.enums.Placement

data class VolumeThreshold(
    val placement: Placement,
    val threshold: Float,
)
