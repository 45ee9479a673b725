package com.evtavio.sdk.utility

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.evtavio.sdk.interfaces.utility.ILifecycleOwner

/**
 * The app's process lifecycle: STARTED while any of its activities is started.
 */
internal class LifecycleOwnerWrapperImpl() : ILifecycleOwner {
    override val currentState: Lifecycle.State
        get() = ProcessLifecycleOwner.get().lifecycle.currentState
}
