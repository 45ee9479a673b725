package com.evtavio.sdk.data.enums

/**
 * Read from the server's JSON by name.
 */
enum class Currency {
    USD
}
