/*
 * Ad tracking events; each reaches Open Measurement as its position in this list, so reordering
 * the constants changes what gets recorded.
 */
package com.evtavio.sdk.data.enums

/**
 * OpenMeasurementService receives these by ordinal.
 */
enum class TrackingEvent {
    Start,
    Impression,
    Resume,
    Pause,
    Complete,
    Skip,
    Stopped,
    Cancel,
    BannerView,
    FirstQuartile,
    Midpoint,
    ThirdQuartile,
    Clickthrough
}
