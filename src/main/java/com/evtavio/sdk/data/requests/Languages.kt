/*
 * Pairs one required primary language string with a list of secondary ones.
 */
package com.evtavio.sdk.data.requests

data class Languages(
    val primary: String,
    val secondary: List<String>,
)
