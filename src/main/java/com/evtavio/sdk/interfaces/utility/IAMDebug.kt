package com.evtavio.sdk.interfaces.utility

/**
 * print is for messages meant for the app developer, log for the SDK's own debug output.
 */
interface IAMDebug {
    fun print(message: String)
    fun log(message: String)
}
