/*
 * Keeps the pause reasons in a set and calls each listener list on a transition: first reason
 * added, any reason added, any reason removed, last reason removed. On an add, the first-reason
 * listeners run before the general ones. On a remove, the general listeners run before the
 * all-removed ones.
 */
package com.evtavio.sdk.managers

import com.evtavio.sdk.data.enums.PauseAdEnum
import com.evtavio.sdk.interfaces.managers.IAdPauseManager

/**
 * Adding a reason that is already held, or removing one that is not, notifies no one.
 */
internal class AdPauseManager() : IAdPauseManager {
    private val pauseReasons = mutableSetOf<PauseAdEnum>()

    override val onPauseReasonAdded: MutableList<(PauseAdEnum) -> Unit> = mutableListOf()
    override val onPauseReasonRemoved: MutableList<(PauseAdEnum) -> Unit> = mutableListOf()
    override val onFirstPauseReasonAdded: MutableList<(PauseAdEnum) -> Unit> = mutableListOf()
    override val onAllPauseReasonsRemoved: MutableList<() -> Unit> = mutableListOf()

    override val hasPauseReasons: Boolean
        get() = pauseReasons.isNotEmpty()

    override fun addPauseReason(reason: PauseAdEnum) {
        if (!pauseReasons.add(reason)) return
        // A size of 1 right after a successful add means the set was empty before. For example,
        // adding PauseMethodCalled while no reason is held fires both lists.
        if (pauseReasons.size == 1) {
            onFirstPauseReasonAdded.forEach { it(reason) }
        }
        onPauseReasonAdded.forEach { it(reason) }
    }

    override fun removePauseReason(reason: PauseAdEnum) {
        if (!pauseReasons.remove(reason)) return
        onPauseReasonRemoved.forEach { it(reason) }
        if (pauseReasons.isEmpty()) {
            onAllPauseReasonsRemoved.forEach { it() }
        }
    }

    override fun hasPauseReason(reason: PauseAdEnum): Boolean = reason in pauseReasons
}
