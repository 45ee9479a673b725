/*
 * Internal session request: the ad request's fields minus session, impression and developer data.
 */
package com.evtavio.sdk.data.requests

internal data class EvtavioSessionRequest(
    val app: App,
    val device: Device,
    val sdk: Sdk,
    val regs: Regs?
)
