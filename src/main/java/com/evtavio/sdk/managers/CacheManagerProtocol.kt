package com.evtavio.sdk.managers

/**
 * Marks the ad caching manager.
 */
internal interface CacheManagerProtocol
