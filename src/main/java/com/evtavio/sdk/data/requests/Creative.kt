/*
 * Accepted creative MIME types, with an optional companion banner that may be null.
 */
package com.evtavio.sdk.data.requests

data class Creative(val mimeTypes: List<String>,
    val companionBanner: CompanionBanner?)
