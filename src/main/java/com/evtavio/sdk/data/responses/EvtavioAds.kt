package com.evtavio.sdk.data.responses

/**
 * Wraps the Ad list; the list itself is non-null but may be empty.
 */
data class EvtavioAds (val ads: List<Ad>)
