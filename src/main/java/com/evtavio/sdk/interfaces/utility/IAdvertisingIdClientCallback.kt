/*
 * Receives the advertising id as a String once it has been read.
 */
package com.evtavio.sdk.interfaces.utility

interface IAdvertisingIdClientCallback {
    fun onAdvertisingIdRetrieve(advertisingId: String)
}
