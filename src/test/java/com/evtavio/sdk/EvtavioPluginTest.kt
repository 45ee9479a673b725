package com.evtavio.sdk

import android.app.Application
import android.view.View
import com.evtavio.sdk.SdkTestHost.adRequests
import com.evtavio.sdk.SdkTestHost.events
import com.evtavio.sdk.SdkTestHost.initialize
import com.evtavio.sdk.SdkTestHost.requests
import com.evtavio.sdk.SdkTestHost.tracked
import com.evtavio.sdk.SdkTestHost.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** One test per SDK job, through EvtavioPlugin as an app calls it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EvtavioPluginTest {
    private var plugin: EvtavioPlugin? = null

    @Before
    fun setUp() = SdkTestHost.reset()

    @After
    fun tearDown() {
        plugin?.release()
    }

    // S1
    @Test
    fun initializeRequestsASessionAndConfiguresLaterRequestsWithIt() {
        plugin = initialize(backgroundMode = false)

        assertEquals("initialized:SUCCESS", events.first())
        val session = requests("/v1/session").single()
        assertEquals("POST", session.method)
        assertTrue(session.body, "\"bundle_id\":\"${SdkTestHost.BUNDLE_ID}\"" in session.body)
        // The ad caching that follows goes to the URL the session handed out, with its session id.
        assertTrue(adRequests(cached = true).all { it.path == "/v1/ads/contextual" && "\"session\":{\"id\":\"" in it.body })
    }

    // S2
    @Test
    fun backgroundAdIsRequestedPlayedReportedAndTracked() {
        val plugin = initialize(backgroundMode = true).also { plugin = it }

        plugin.playBackgroundAd("background_320x50")
        waitUntil { "status:FINISHED" in events }

        val request = adRequests(cached = false).single()
        assertTrue(request.body, "\"placement\":\"BACKGROUND\"" in request.body && "\"background_mode\":true" in request.body)
        // Two 3 s ads: one segment start, each ad paid and its data handed to the app.
        assertEquals(
            listOf("status:STARTED", "paid:background:1.5:USD", "data:background:true", "paid:background:1.5:USD",
                "data:background:true", "status:FINISHED"),
            events.drop(1)
        )
        waitUntil { tracked("complete") == 2 }
        for (event in listOf("start", "impression", "first_quartile", "midpoint", "third_quartile")) {
            assertEquals(event, 2, tracked(event))
        }
    }

    // S3
    @Test
    fun foregroundAdShowsItsBannerCountdownSkipButtonReportAndClickThrough() {
        val plugin = initialize(backgroundMode = false).also { plugin = it }
        SdkTestHost.setAppInForeground(true)
        val ui = AdViews()

        plugin.playAd(ui.skippableConfiguration(), "skippable_300x250")
        waitUntil { "status:STARTED" in events }
        assertEquals("1", ui.countdown.text)
        // The downloaded banner shows with the report-ad info icon; the report button waits for a tap on it.
        waitUntil { ui.report.visibility == View.GONE }
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, 1), listOf(ui.banner.visibility, ui.info.visibility, ui.banner.childCount))

        ui.banner.performClick()
        assertEquals("clicked:skippable_300x250", events.last())
        val opened = shadowOf(SdkTestHost.app).nextStartedActivity
        assertTrue(opened.dataString!!.startsWith("http://localhost:18089/click/skippable-"))
        ui.info.performClick()
        ui.report.performClick()
        val report = shadowOf(SdkTestHost.app).nextStartedActivity.dataString!!
        assertTrue(report, report.startsWith("http://localhost:18089/v1/report?id=skippable-"))

        waitUntil { ui.skip.visibility == View.VISIBLE }
        ui.skip.performClick()
        assertEquals("status:SKIPPED", events.last())
        assertEquals(View.GONE, ui.banner.visibility)
        waitUntil { listOf("banner_impression", "click", "skip").all { tracked(it) == 1 } }
    }
}
