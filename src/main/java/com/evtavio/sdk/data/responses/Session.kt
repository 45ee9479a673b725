/*
 * Pairs a session id string with its Configuration; neither may be null.
 */
package com.evtavio.sdk.data.responses

data class Session(
    val id: String,
    val configuration: Configuration
)
