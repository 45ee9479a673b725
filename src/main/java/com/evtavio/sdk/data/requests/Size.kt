/*
 * A width and height pair of whole numbers used in requests.
 */
package com.evtavio.sdk.data.requests

data class Size(val width: Int, val height: Int)
