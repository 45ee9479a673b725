/*
 * Listeners added here receive the ad unit id, which may be null, after a clickthrough.
 */
package com.evtavio.sdk.interfaces.managers

interface IClickthroughManager {
    var onClickthroughPerformed: MutableList<((adUnitId: String?) -> Unit)>
}
