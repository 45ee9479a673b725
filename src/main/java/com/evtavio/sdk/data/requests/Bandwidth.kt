/*
 * Network connection types; Gson writes the generation constants under their SerializedName
 * labels, such as 2G.
 */
package com.evtavio.sdk.data.requests

import com.google.gson.annotations.SerializedName

// request
enum class Bandwidth{
    WIFI,

    @SerializedName("2G")
    _2G,

    @SerializedName("3G")
    _3G,

    @SerializedName("4G")
    _4G,

    @SerializedName("5G")
    _5G,
}
