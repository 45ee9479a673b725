/*
 * Sends both kinds of debug output to Logcat under the tag "Evtavio": print at info level, log at
 * debug level.
 */
package com.evtavio.sdk.utility

import android.util.Log
import com.evtavio.sdk.interfaces.utility.IAMDebug

internal class AMDebug() : IAMDebug {
    private val tag = "Evtavio"

    override fun print(message: String) {
        Log.i(tag, message)
    }

    override fun log(message: String) {
        Log.d(tag, message)
    }
}
