/*
 * Pairs a banner's impression and click tracking string lists in one value.
 */
package com.evtavio.sdk.data.responses

data class BannerTrackingEvents(val impression: List<String>, val click: List<String>)
