/*
 * A float price value paired with its Currency; as a data class, two CPMs are equal only when both
 * fields match.
 */
package com.evtavio.sdk.data.responses

import com.evtavio.sdk.data.enums.Currency

data class CPM(val value : Float, val currency: Currency)
