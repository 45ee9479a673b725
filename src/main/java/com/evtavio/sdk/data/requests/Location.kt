/*
 * A latitude and longitude pair carried in a request body.
 */
package com.evtavio.sdk.data.requests

data class Location(val latitude: Double, val longitude: Double)
