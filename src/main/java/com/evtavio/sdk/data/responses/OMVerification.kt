/*
 * Gson fills these mutable fields from the JSON keys vendor, resource and parameters, and only
 * parameters may be null; being a plain class, it compares by reference.
 */
package com.evtavio.sdk.data.responses

import com.google.gson.annotations.SerializedName

class OMVerification(
    @SerializedName("vendor") var vendor: String,
    @SerializedName("resource") var resource: String,
    @SerializedName("parameters") var parameters: String?
)
