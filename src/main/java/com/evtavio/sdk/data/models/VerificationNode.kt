/*
 * Plain value record of a vendor, a resource and nullable parameters.
 */
package com.evtavio.sdk.data.models

data class VerificationNode(
    val vendor: String,
    val resource: String,
    val parameters: String?
)
