package com.evtavio.sdk.interfaces.managers

import com.evtavio.sdk.data.enums.PauseAdEnum

/**
 * Keeps the set of reasons an ad is paused for; the ad plays only while the set is empty.
 */
interface IAdPauseManager {
    val onPauseReasonAdded: MutableList<(PauseAdEnum) -> Unit>
    val onPauseReasonRemoved: MutableList<(PauseAdEnum) -> Unit>
    val onFirstPauseReasonAdded: MutableList<(PauseAdEnum) -> Unit>
    val onAllPauseReasonsRemoved: MutableList<() -> Unit>
    val hasPauseReasons: Boolean

    fun addPauseReason(reason: PauseAdEnum)
    fun removePauseReason(reason: PauseAdEnum)
    fun hasPauseReason(reason: PauseAdEnum): Boolean
}
