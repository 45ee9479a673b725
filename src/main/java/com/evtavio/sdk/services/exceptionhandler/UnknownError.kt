package com.evtavio.sdk.services.exceptionhandler

/**
 * An error without a cause of its own; 600 is the SDK's code for it.
 */
class UnknownError(code: Int = 600, message: String? = null) : BaseEvtavioError(code, message)
