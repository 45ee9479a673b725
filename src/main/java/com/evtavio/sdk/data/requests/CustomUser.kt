/*
 * Identifies a developer-supplied user by a type string paired with an id.
 */
package com.evtavio.sdk.data.requests

data class CustomUser(val type: String, val id: String)
