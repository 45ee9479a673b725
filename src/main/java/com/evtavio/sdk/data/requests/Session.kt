package com.evtavio.sdk.data.requests

/**
 * The session an ad request belongs to; id is null before a session was received.
 */
data class Session(val id: String?)
