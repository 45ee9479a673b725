/*
 * Groups an ad's id with its CPM, creative and verification list.
 */
package com.evtavio.sdk.data.responses

internal data class Ad(
    val id: String,
    val cpm: CPM,
    val creative: AdCreative,
    val verification: List<OMVerification>,
)
