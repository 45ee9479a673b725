/*
 * Carries privacy flags and strings, each nullable so that it can be left unset.
 */
package com.evtavio.sdk.data.requests

data class Regs(
    val gdprApplies: Boolean?,
    val coppaApplies: Boolean?,
    val gpp: String?,
    val tc: String?,
    val usPrivacy: String?,
)
