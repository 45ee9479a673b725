package com.evtavio.sdk.data.models

/**
 * Countdown and report settings go to AdConfiguration; banner and unmute prompt stay reassignable
 * here.
 */
internal class RewardedBannerAdConfiguration(
  banner: BannerConfiguration,
  countdownConfiguration: CountdownConfiguration,
  reportAdConfiguration: ReportAdConfiguration,
  unmutePrompt: UnmutePromptConfiguration,
) : AdConfiguration(countdownConfiguration, reportAdConfiguration) {
  var unmutePrompt = unmutePrompt
  var bannerConfiguration = banner
}
