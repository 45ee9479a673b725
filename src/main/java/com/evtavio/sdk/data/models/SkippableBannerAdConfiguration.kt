/*
 * Adds a reassignable skip button view and banner settings to the countdown and report-ad
 * configuration handed to AdConfiguration.
 */
package com.evtavio.sdk.data.models

import android.view.View

internal class SkippableBannerAdConfiguration(
  banner: BannerConfiguration,
  countdownConfiguration: CountdownConfiguration,
  reportAdConfiguration: ReportAdConfiguration,
  skipButton: View,
) : AdConfiguration(countdownConfiguration, reportAdConfiguration) {
  var skipButton = skipButton
  var bannerConfiguration = banner
}
