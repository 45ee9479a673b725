/*
 * Holds the four shared dependencies, so each create call returns a new ErrorHandler wired to the
 * same settings, network module and session repository.
 */
package com.evtavio.sdk.services.exceptionhandler

import com.evtavio.sdk.interfaces.utility.IAMDebug
import com.evtavio.sdk.managers.EvtavioSettings
import com.evtavio.sdk.managers.NetworkModule
import com.evtavio.sdk.repositories.SessionRepository

internal class ErrorHandlerFactory(
    private val amDebug: IAMDebug,
    private val evtavioSettings: EvtavioSettings,
    private val networkModule: NetworkModule,
    private val sessionRepository: SessionRepository
) {
    fun create(): ErrorHandler = ErrorHandler(amDebug, evtavioSettings, networkModule, sessionRepository)
}
