package com.evtavio.sdk.interfaces.managers

interface IClickthroughManager {
    var onClickthroughPerformed: MutableList<((adItemId: String?) -> Unit)>
}
