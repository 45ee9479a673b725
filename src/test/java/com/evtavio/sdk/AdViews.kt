/*
 * Builds a fixed set of views on SdkTestHost.app for the tests and wraps them into the skippable
 * and rewarded banner configurations that EvtavioPlugin.playAd takes. Both configurations share
 * the same banner, countdown, timer, info and report views, so a test can read these fields to see
 * what the plugin did to them.
 */
package com.evtavio.sdk

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.evtavio.sdk.data.enums.BannerSize
import com.evtavio.sdk.data.models.BannerConfiguration
import com.evtavio.sdk.data.models.CountdownConfiguration
import com.evtavio.sdk.data.models.ReportAdConfiguration
import com.evtavio.sdk.data.models.RewardedBannerAdConfiguration
import com.evtavio.sdk.data.models.SkippableBannerAdConfiguration
import com.evtavio.sdk.data.models.UnmutePromptConfiguration

/** The views an app lays out for a foreground ad, and the configurations it passes with them. */
internal class AdViews {
    private val context = SdkTestHost.app
    val banner = FrameLayout(context)
    val countdown = TextView(context)
    val timer = ProgressBar(context)
    val info = ImageView(context)
    val report = Button(context)
    val skip = Button(context)
    val prompt = FrameLayout(context)
    val raiseVolume = Button(context)
    val stop = Button(context)

    /**
     * Each call makes a new configuration object, but around the same views.
     */
    private fun countdownConfiguration() = CountdownConfiguration(countdown, timer)
    private fun reportConfiguration() = ReportAdConfiguration(info, report)

    fun skippableConfiguration() = SkippableBannerAdConfiguration(
        BannerConfiguration(BannerSize.MEDIUM_RECTANGLE, banner), countdownConfiguration(), reportConfiguration(), skip
    )

    /**
     * The unmute prompt's text view is created inline and kept in no field, so tests can't reach
     * it.
     */
    fun rewardedConfiguration() = RewardedBannerAdConfiguration(
        BannerConfiguration(BannerSize.MEDIUM_RECTANGLE, banner), countdownConfiguration(), reportConfiguration(),
        UnmutePromptConfiguration(prompt, TextView(context), raiseVolume, stop)
    )
}
