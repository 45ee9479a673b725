/*
 * What onAdPaid reports for one ad: its unit, its id, and the eCPM with its currency.
 */
package com.evtavio.sdk.data.callbacks

data class EvtavioAdEcpm(val adUnit: String, val adId: String, val cpm: Float, val currency: String)
