package com.evtavio.sdk.utility

import java.net.URI

internal object ApplicationUtility {
    /**
     * Splits a full URL into a base URL for Retrofit and the relative path with its query, e.g.
     * "http://host:80/v1/events?id=1" into "http://host:80/" and "v1/events?id=1".
     */
    fun splitURL(url: String): Pair<String, String> {
        val uri = URI(url)
        val base = "${uri.scheme}://${uri.rawAuthority}/"
        val path = (uri.rawPath ?: "").removePrefix("/") + (uri.rawQuery?.let { "?$it" } ?: "")
        return Pair(base, path)
    }
}
