package com.evtavio.sdk.data.models

/**
 * Base of the foreground ad configurations passed to playAd; UiManager accepts the skippable and
 * rewarded banner configurations.
 */
abstract class AdConfiguration(
  val countdownConfiguration: CountdownConfiguration,
  val reportAdConfiguration: ReportAdConfiguration,
)
