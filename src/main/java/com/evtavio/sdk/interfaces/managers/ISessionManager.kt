/*
 * Single entry point for requesting a session; it takes a Context and returns nothing.
 */
package com.evtavio.sdk.interfaces.managers

import android.content.Context

interface ISessionManager {
    fun requestSession(context: Context)
}
