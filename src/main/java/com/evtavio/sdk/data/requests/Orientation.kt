/*
 * Two screen orientation values: PORTRAIT and LANDSCAPE.
 */
package com.evtavio.sdk.data.requests

enum class Orientation {
    PORTRAIT,
    LANDSCAPE
}
