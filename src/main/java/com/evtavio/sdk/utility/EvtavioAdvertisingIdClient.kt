package com.evtavio.sdk.utility

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.evtavio.sdk.interfaces.utility.IAMDebug
import com.evtavio.sdk.interfaces.utility.IAdvertisingIdClientCallback

/**
 * Delivers the device's advertising id to its subscribers. No advertising id provider is linked
 * into this SDK, so the id delivered is empty, which the settings treat as no valid id (the
 * non-tracking URLs and, if enabled, the Android id fallback are used). The result is delivered
 * after start() returns, on the main thread, as a real lookup would be.
 */
internal class EvtavioAdvertisingIdClient(
    context: Context,
    private val amDebug: IAMDebug
) {
    private val callbacks = mutableListOf<IAdvertisingIdClientCallback>()

    fun subscribeAdvertisingIdClient(callback: IAdvertisingIdClientCallback) {
        callbacks.add(callback)
    }

    fun start() {
        Handler(Looper.getMainLooper()).post {
            amDebug.log("No advertising id available.")
            callbacks.forEach { it.onAdvertisingIdRetrieve("") }
        }
    }
}
