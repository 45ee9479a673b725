package com.evtavio.sdk.managers

import android.content.Context

import com.evtavio.sdk.repositories.SessionRepository
import com.evtavio.sdk.services.AdStorageService
import com.evtavio.sdk.utility.AdUnitUtility

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Manages ad caching operations for the EvtaVio SDK
 *
 * This class handles preloading audio ads by tracking impressions and refreshing the cache
 * when session updates or ad cycles complete, retrying after an interval when a request fails.
 *
 * @property adRequestManager Used to request ads for each ad unit
 * @property sessionRepository Source of the caching configuration
 * @property adStorageService Cache storage operations
 * @property context Android context passed to ad requests
 * @property isTestAd Flag for test ad requests
 * @property dispatcher Coroutine dispatcher for async operations
 */
internal class AdCachingManager(
    private val adRequestManager: AdRequestManager,
    private val sessionRepository: SessionRepository,
    private val adStorageService: AdStorageService,
    private val context: Context,
    adManager: AdManager,
    sessionManager: SessionManager,
    private val isTestAd: Boolean = false,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val scope: CoroutineScope = CoroutineScope(dispatcher + SupervisorJob())
) : CacheManagerProtocol {

    private var impressionCounts = mapOf<String, Int>()
    private var currentAttempts = 0
    private var failedToRetrieveAd = false
    private var timerJob: Job? = null

    private val adUnits: List<String>
        get() = adStorageService.getCachedAdSequences().keys.toList()

    init {
        sessionManager.onSessionUpdateSuccess.add { onSessionUpdateFinished() }
        adManager.onAdCycleCompleted.add { onAdCycleCompleted() }
    }

    // MARK: - Session Lifecycle Handlers

    /**
     * Processes successful session update by initiating cache population
     */
    private fun onSessionUpdateFinished() {
        // A null or empty list keeps the previously stored ad units.
        sessionRepository.cachedAdUnits
            ?.takeIf { it.isNotEmpty() }
            ?.let { adStorageService.setCachedAdUnits(it) }

        adStorageService.getCachedAdSequences()
        assignImpressionForAdUnits()
        startCaching()
    }

    /**
     * Initializes impression counters for cached ad units
     */
    private fun assignImpressionForAdUnits() {
        val cachedUnits = adStorageService.getCachedAdSequences().keys

        impressionCounts = cachedUnits.associateWith {
            // With no configured maximum every unit starts at 0 and is never cached.
            sessionRepository.adCacheMaxImpressions ?: 0
        }
    }

    // MARK: - Cache Management Core

    /**
     * Initiates parallel caching process for eligible ad units
     */
    private fun startCaching() {
        // Any pending retry is dropped, so a session update or cycle completion replaces it.
        timerJob?.cancel()

        scope.launch {
            val eligibleUnits = adUnits.filter { shouldCacheAdUnit(it) }

            if (eligibleUnits.isEmpty()) {
                handleCachingComplete()
                return@launch
            }

            val results = eligibleUnits.map { adUnit ->
                async { cacheAdUnit(adUnit) }
            }.awaitAll()

            val (updatedCounts, hasFailures) = processCachingResults(results)
            impressionCounts = updatedCounts
            failedToRetrieveAd = hasFailures

            handleCachingComplete()
        }
    }

    /**
     * Determines if an ad unit requires caching based on:
     * - Impression thresholds
     * - Current cache state
     */
    private fun shouldCacheAdUnit(adUnit: String): Boolean {
        // A unit is cached while impressions remain and its stored sequence is missing or empty; a
        // stored non-empty sequence is left alone.
        return !impressionsHaveBeenReached(adUnit) &&
                adStorageService.getCachedAdSequences()[adUnit]?.isEmpty() != false
    }

    /**
     * Asynchronously retrieves ads for a specific ad unit
     *
     * @param adUnit The ad unit to cache
     * @return CacheResult indicating success/failure and cached ads
     */
    private suspend fun cacheAdUnit(adUnit: String): CacheResult {
        return try {
            val (size, placement) = AdUnitUtility.adUnitToConfig(adUnit)
            val audioAds = adRequestManager.requestAd(
                context,
                size,
                placement,
                isTestAd,
                true,
                adUnit
            ).second

            CacheResult.Success(adUnit, audioAds)
        } catch (e: Exception) {
            // Any exception becomes a Failure, so one failing unit does not make awaitAll throw
            // for the others.
            CacheResult.Failure(adUnit)
        }
    }

    /**
     * Updates cache state based on request results
     *
     * @return Pair of updated impression counts and failure status
     */
    private fun processCachingResults(results: List<CacheResult>): Pair<Map<String, Int>, Boolean> {
        var updatedCounts = impressionCounts.toMutableMap()
        var hasFailures = false

        results.forEach { result ->
            when (result) {
                is CacheResult.Success -> {
                    // A null or empty ad list counts as a failure and leaves the impression count
                    // unchanged.
                    result.audioAds?.takeIf { it.isNotEmpty() }?.let { ads ->
                        updatedCounts[result.adUnit] = (updatedCounts[result.adUnit] ?: 0) - 1
                        adStorageService.updateCachedAdUnit(result.adUnit, ads)
                    } ?: run { hasFailures = true }
                }
                is CacheResult.Failure -> hasFailures = true
            }
        }

        return updatedCounts to hasFailures
    }

    // MARK: - Cache State Management

    private fun impressionsHaveBeenReached(adUnit: String): Boolean {
        // A unit with no counter counts as reached, so only units present in the counts map are
        // ever cached.
        return impressionCounts[adUnit]?.let { it <= 0 } ?: true
    }

    private fun handleCachingComplete() {
        if (failedToRetrieveAd) {
            sessionRepository.adCacheInterval?.let { interval ->
                if (!attemptsHaveBeenReached()) {
                    startTimer(interval)
                }
            }
        }
    }

    private fun attemptsHaveBeenReached(): Boolean {
        // When no attempt limit is configured, attempts count as reached and no retry is
        // scheduled.
        return sessionRepository.maxAdCacheAttempts?.let { max ->
            currentAttempts >= max
        } ?: true
    }

    private fun startTimer(interval: Double) {
        // A zero or negative interval schedules no retry.
        if (interval <= 0) return

        // The flag is cleared so the next pass reports only its own failures.
        failedToRetrieveAd = false
        timerJob?.cancel()

        timerJob = scope.launch {
            // The interval is in seconds, so 1.5 becomes a 1500 ms delay.
            delay((interval * 1000).toLong())
            startCaching()
            currentAttempts++
        }
    }

    private fun onAdCycleCompleted() {
        startCaching()
    }

    /**
     * Cancels the retry timer and the caching scope, and clears impression counts
     */
    fun cleanup() {
        timerJob?.cancel()
        // After the scope is cancelled, later caching triggers launch nothing.
        scope.cancel()
        impressionCounts = emptyMap()
    }
}
