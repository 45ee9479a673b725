/*
 * Rate-limits actions by string key: canTakeAction allows a call only when at least rate
 * milliseconds have passed since that key's last allowed call, then records the new time.
 */
package com.ralvolio.haitiancreolebible.services

import android.os.SystemClock

object ActionTrottleManager {

    // rate = 1000 -> 1 each second
    // rate = 500 -> 2 each second

    private var tracker = HashMap<String, Long>()

    fun canTakeAction(key: String, rate: Long): Boolean {

        // An unseen key counts as last run at 0, so its first call passes unless uptime is below
        // rate.
        val last = tracker[key] ?: 0
        val now = SystemClock.elapsedRealtime()
        val delta = now - last

        if (delta < rate)
            return false

        tracker[key] = SystemClock.elapsedRealtime()
        return true
    }
}
