package com.evtavio.sdk.data.responses

/**
 * A header the session asks to be sent with every ad request.
 */
data class Header(val key: String, val value: String)
