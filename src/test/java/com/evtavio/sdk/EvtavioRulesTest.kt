package com.evtavio.sdk

import android.app.Application
import android.provider.Settings
import android.view.View
import com.evtavio.sdk.SdkTestHost.adRequests
import com.evtavio.sdk.SdkTestHost.events
import com.evtavio.sdk.SdkTestHost.idle
import com.evtavio.sdk.SdkTestHost.initialize
import com.evtavio.sdk.SdkTestHost.logged
import com.evtavio.sdk.SdkTestHost.waitUntil
import com.evtavio.sdk.services.openmeasurement.OpenMeasurementService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** The rules the SDK's jobs rest on: which calls may play an ad, the volume it needs, and failures its parts report. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EvtavioRulesTest {
    private var plugin: EvtavioPlugin? = null

    @Before
    fun setUp() {
        SdkTestHost.reset()
        SdkTestHost.setAppInForeground(true)
    }

    @After
    fun tearDown() {
        plugin?.release()
    }

    @Test
    fun theOtherModesCallOrAnUnknownAdUnitPlaysNoAd() {
        val plugin = initialize(backgroundMode = false).also { plugin = it }
        val configuration = AdViews().rewardedConfiguration()

        plugin.playBackgroundAd("background_320x50")
        plugin.playAd(configuration, "interstitial_320x50")
        idle()
        assertTrue(logged("To play an ad, please use the following function: playAd."))
        assertEquals(listOf("initialized:SUCCESS"), events)
    }

    @Test
    fun lowVolumeDropsASkippableAdAndHoldsARewardedOneBehindTheUnmutePrompt() {
        val plugin = initialize(backgroundMode = false).also { plugin = it }
        SdkTestHost.setVolume(0f)
        val ui = AdViews()

        plugin.playAd(ui.skippableConfiguration(), "skippable_320x50")
        idle()
        assertTrue(logged("Current volume is below threshold for SKIPPABLE"))

        plugin.playAd(ui.rewardedConfiguration(), "rewarded_320x50")
        // Ready to play (its 3 s countdown shown) but held for the volume.
        waitUntil { ui.countdown.text == "3" }
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(ui.prompt.visibility, ui.stop.visibility))
        assertEquals(listOf("initialized:SUCCESS"), events)

        // Turning the volume up to the rewarded threshold; Android then reports the settings change.
        ui.raiseVolume.performClick()
        SdkTestHost.app.contentResolver.notifyChange(Settings.System.CONTENT_URI, null)
        waitUntil { "status:STARTED" in events }
        assertEquals(listOf(View.GONE, View.GONE), listOf(ui.prompt.visibility, ui.stop.visibility))
        assertEquals(1, adRequests(cached = false).size)
    }

    @Test
    fun releaseDetachesTheSdkAfterItsAdsAndAfterAFailedStart() {
        val plugin = initialize(backgroundMode = true)
        repeat(2) {
            plugin.playBackgroundAd("background_320x50")
            waitUntil { events.count { it == "status:STARTED" } == it + 1 }
            plugin.stopAd()
        }
        val resolver = shadowOf(SdkTestHost.app.contentResolver)
        // The volume is watched once, whatever the number of ads, and no longer once released.
        assertEquals(1, resolver.getContentObservers(Settings.System.CONTENT_URI).size)
        plugin.release()
        assertEquals(0, resolver.getContentObservers(Settings.System.CONTENT_URI).size)

        // Background mode without the foreground-service permission fails to start; release still works.
        SdkTestHost.reset()
        shadowOf(SdkTestHost.app.packageManager).getInternalMutablePackageInfo(SdkTestHost.app.packageName).requestedPermissions = arrayOf()
        val failed = EvtavioPlugin.initialize(SdkTestHost.app, SdkTestHost.API_KEY, SdkTestHost.BUNDLE_ID, true, null)
        failed.setCallbacks(SdkTestHost.callback)
        idle()
        assertEquals(listOf("initialized:FAILED"), events)
        failed.release()
        assertTrue(ShadowLog.getLogsForTag("Evtavio").none { it.msg.startsWith("Failed to call plugin manager function") })
    }

    @Test
    fun openMeasurementReportsWhatItDidNotStartOrRecord() {
        val service = OpenMeasurementService(SdkTestHost.app)
        assertEquals(listOf(false, true), listOf(service.start(null), service.start("1.0")))
        // A zero duration, an unknown ad format; then an event with no session started.
        val view = View(SdkTestHost.app)
        val measured = listOf(0f to 0, 3f to 5).map { (duration, format) ->
            service.startMeasurement(duration, format, 1f, 1f, view, 0, null, null, null, null, null, true)
        }
        assertEquals(listOf(false, false, false), measured + service.recordEvent(0))
    }
}
