/*
 * Wraps a list of Ad objects in a response type that is visible only inside this module.
 */
package com.evtavio.sdk.data.responses

internal data class EvtavioAds (val ads: List<Ad>)
