package com.evtavio.sdk.data.enums

/**
 * Sent and read by name; ad units start with the lowercased name, e.g. "background_300x250".
 */
enum class Placement {
    REWARDED,
    SKIPPABLE,
    BACKGROUND
}
