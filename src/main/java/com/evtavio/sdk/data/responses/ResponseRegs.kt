/*
 * Holds two non-null flags saying whether GDPR and COPPA apply.
 */
package com.evtavio.sdk.data.responses

data class ResponseRegs(val gdprApplies: Boolean, val coppaApplies: Boolean)
