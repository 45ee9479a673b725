/*
 * Audio state pair that Gson reads and writes under the keys silent and volume.
 */
package com.evtavio.sdk.data.requests

import com.google.gson.annotations.SerializedName

internal data class EventDevice (
    @SerializedName("silent") var silent: Boolean,
    @SerializedName("volume") var volume: Float
)
