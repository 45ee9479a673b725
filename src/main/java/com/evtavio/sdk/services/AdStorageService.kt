package com.evtavio.sdk.services

import com.evtavio.sdk.data.models.InternalAudioAd
import com.evtavio.sdk.interfaces.utility.IAMDebug
import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory cache of ad sequences per ad unit. An empty sequence marks a configured unit whose
 * ads are not cached (yet, or any more).
 */
class AdStorageService(private val amDebug: IAMDebug) {
    private val cachedAdSequences = ConcurrentHashMap<String, List<InternalAudioAd>>()

    fun getCachedAdSequences(): Map<String, List<InternalAudioAd>> = HashMap(cachedAdSequences)

    // Units no longer configured are dropped with their ads; new units start empty.
    fun setCachedAdUnits(units: List<String>) {
        cachedAdSequences.keys.retainAll(units.toSet())
        units.forEach { cachedAdSequences.putIfAbsent(it, emptyList()) }
    }

    fun updateCachedAdUnit(adUnit: String, ads: List<InternalAudioAd>) {
        cachedAdSequences[adUnit] = ads
        amDebug.log("Ad sequence of $adUnit updated: ${ads.size} ad(s).")
    }

    fun cachedAdSequenceExists(adUnit: String): Boolean = !cachedAdSequences[adUnit].isNullOrEmpty()
}
