/*
 * Opens an ad's click-through URL and tells the listeners in onClickthroughPerformed, such as the
 * one CallbackManager adds, that a click happened. clickThrough is the entry point: it delegates
 * to openBannerUrl and turns any exception there into a log line plus an error recorded with code
 * 600.
 */
package com.evtavio.sdk.managers

import android.content.Context
import com.evtavio.sdk.interfaces.managers.IClickthroughManager
import com.evtavio.sdk.interfaces.utility.IAMDebug
import com.evtavio.sdk.interfaces.utility.ISafeCall
import com.evtavio.sdk.services.exceptionhandler.ErrorHandler
import com.evtavio.sdk.services.exceptionhandler.UnknownError
import com.evtavio.sdk.utility.URLUtils

class ClickthroughManager(
    private val amDebug: IAMDebug,
    private val errorHandler: ErrorHandler
) : ISafeCall, IClickthroughManager {

    override var onClickthroughPerformed: MutableList<((adUnitId: String?) -> Unit)> = mutableListOf()

    internal fun clickThrough(
        context: Context,
        clickThroughUrl: String?,
        adUnitId: String?
    ) {
        // If a listener throws, the URL is not opened, and that exception is handled by the same
        // catch.
        try {
            openBannerUrl(context, clickThroughUrl, adUnitId)
        } catch (ex: Exception) {
            amDebug.log("Clickthrough request failed: ${ex.message}")
            errorHandler.recordError(
                UnknownError(
                    code = 600,
                    message = "Clickthrough request failed: ${ex.message}"
                )
            )
        }
    }

    // Listeners are notified before the URL is opened
    private fun openBannerUrl(context: Context, clickThroughUrl: String?, adUnitId: String?) {
        // A null or empty URL fails before any listener runs, so no click is reported.
        if (clickThroughUrl.isNullOrEmpty()) {
            throw UnknownError(
                message = "Clickthrough URL is null or empty."
            )
        } else {
            onClickthroughPerformed.forEach { it.invoke(adUnitId) }
            URLUtils.openURL(context, clickThroughUrl)
        }
    }
}
