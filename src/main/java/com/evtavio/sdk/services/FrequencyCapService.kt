package com.evtavio.sdk.services

import android.os.SystemClock
import com.evtavio.sdk.repositories.SessionRepository

/**
 * Counts started ad segments against the session's frequency cap: at most frequencyCapImpressions
 * segments within frequencyCapDuration minutes. Without both values there is no cap.
 */
class FrequencyCapService(private val sessionRepository: SessionRepository) {
    private val segmentStartTimes = mutableListOf<Long>()

    fun adSegmentStarted() {
        segmentStartTimes.add(SystemClock.elapsedRealtime())
    }

    fun frequencyCapHasBeenReached(): Boolean {
        val impressions = sessionRepository.getFrequencyCapImpressions() ?: return false
        val durationMinutes = sessionRepository.getFrequencyCapDuration() ?: return false
        val windowStart = SystemClock.elapsedRealtime() - (durationMinutes * 60_000).toLong()
        return segmentStartTimes.count { it > windowStart } >= impressions
    }
}
