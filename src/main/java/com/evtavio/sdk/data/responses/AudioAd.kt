/*
 * An open audio ad model with a float duration, an id, and an optional companion banner that
 * defaults to null.
 */
package com.evtavio.sdk.data.responses

import com.evtavio.sdk.data.models.CompanionBanner

open class AudioAd (
    val duration: Float,
    val id: String,
    val companionBanner: CompanionBanner? = null
)
