package com.evtavio.sdk.services.exceptionhandler

/**
 * An SDK error with a code; codes 400 to 599 are HTTP statuses.
 */
abstract class BaseEvtavioError(val code: Int, message: String?) : Exception(message)
