package com.evtavio.sdk.data.requests

// request
data class App(val bundleId: String, val version: String)
