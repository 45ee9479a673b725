/*
 * OpenMeasurementManager adds a listener to this list to forward each fired TrackingEvent.
 */
package com.evtavio.sdk.interfaces.managers

import com.evtavio.sdk.data.enums.TrackingEvent

interface ITrackingEventManager {
    var onTrackingEventFired: MutableList<(TrackingEvent) -> Unit>
}
