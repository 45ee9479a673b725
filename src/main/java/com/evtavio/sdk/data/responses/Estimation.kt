/*
 * Estimated eCPM and revenue read from a response; either one may be absent.
 */
package com.evtavio.sdk.data.responses

data class Estimation(val cpm: Float?, val revenue: Float?)
