/*
 * Exposes only the current Lifecycle.State of a lifecycle.
 */
package com.evtavio.sdk.interfaces.utility

import androidx.lifecycle.Lifecycle

interface ILifecycleOwner {
    val currentState: Lifecycle.State
}
