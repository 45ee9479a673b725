/*
 * Identifies the SDK by name and version, and bundles its Settings.
 */
package com.evtavio.sdk.data.requests

data class Sdk(
    val name: String,
    val version: String,
    val settings: Settings,
)
