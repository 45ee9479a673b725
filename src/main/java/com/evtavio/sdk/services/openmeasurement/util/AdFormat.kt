package com.evtavio.sdk.services.openmeasurement.util

/**
 * Enum class to represent ad format types.
 */
enum class AdFormat(value: Int) {
  /**
   * Indicates a rewarded ad that cannot be skipped.
   */
  rewarded(0),

  /**
   * Indicates a skippable ad format.
   */
  skippable(1);
}
