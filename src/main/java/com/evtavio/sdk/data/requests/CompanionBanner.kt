/*
 * Companion banner constraints: size, accepted MIME types, and whether markup is allowed.
 */
package com.evtavio.sdk.data.requests

data class CompanionBanner(val size: Size,
                           val mimeTypes: List<String>,
                           val allowMarkup: Boolean)
