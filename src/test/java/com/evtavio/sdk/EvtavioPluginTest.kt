/*
 * Drives EvtavioPlugin under Robolectric through the calls an app makes, then checks what
 * SdkTestHost recorded: callback strings in events, requests by path with their method and body,
 * tracking counts and log lines. SdkTestHost.reset() runs before every test, and whatever plugin a
 * test stored in the plugin field is released after it. Most tests begin with initialize, whose
 * result is the first entry in events, which is why later checks drop it. Asynchronous work is
 * awaited with waitUntil, while idle() runs the main thread's queue between steps that must happen
 * in order.
 */
package com.evtavio.sdk

import android.app.Application
import android.view.View
import com.evtavio.sdk.SdkTestHost.adRequests
import com.evtavio.sdk.data.callbacks.AdEcpm
import com.evtavio.sdk.data.enums.AdStatus
import com.evtavio.sdk.data.models.AdConfiguration
import com.evtavio.sdk.data.models.CountdownConfiguration
import com.evtavio.sdk.data.models.ReportAdConfiguration
import com.iab.omid.library.audiomob.adsession.AdSession
import com.evtavio.sdk.SdkTestHost.events
import com.evtavio.sdk.SdkTestHost.idle
import com.evtavio.sdk.SdkTestHost.initialize
import com.evtavio.sdk.SdkTestHost.logged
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
    /**
     * Nullable so that tearDown releases only a plugin a test actually stored; tests copy their
     * local plugin into it with also.
     */
    private var plugin: EvtavioPlugin? = null

    @Before
    fun setUp() = SdkTestHost.reset()

    @After
    fun tearDown() {
        plugin?.release()
    }

    @Test
    fun initializeRequestsASessionAndConfiguresLaterRequestsWithIt() {
        plugin = initialize(backgroundMode = false)

        assertEquals("initialized:SUCCESS", events.first())
        val session = requests("/v1/session").single()
        assertEquals("POST", session.method)
        // The body is passed as the assertion message, so a failing check prints the whole
        // request.
        assertTrue(session.body, "\"bundle_id\":\"${SdkTestHost.BUNDLE_ID}\"" in session.body)
        // The ad caching that follows goes to the URL the session handed out, with its session id.
        assertTrue(adRequests(cached = true).all { it.path == "/v1/ads/contextual" && "\"session\":{\"id\":\"" in it.body })
    }

    @Test
    fun backgroundAdIsRequestedPlayedReportedAndTracked() {
        val plugin = initialize(backgroundMode = true).also { plugin = it }

        plugin.playBackgroundAd("background_320x50")
        waitUntil { "status:FINISHED" in events }

        // cached = false leaves out the caching requests; single() requires exactly one request
        // for this play.
        val request = adRequests(cached = false).single()
        assertTrue(request.body, "\"placement\":\"BACKGROUND\"" in request.body && "\"background_mode\":true" in request.body)
        // Two 3 s ads: one segment start, each ad paid and its data handed to the app (ad unit name left out).
        assertEquals(
            listOf("status:STARTED", "paid:1.5:USD", "data:true", "paid:1.5:USD", "data:true", "status:FINISHED"),
            events.drop(1).map { it.replace(Regex("^(paid|data):[^:]*"), "$1") }
        )
        // Tracking is counted separately from the callbacks, so the test waits for both completes
        // before checking the other events.
        waitUntil { tracked("complete", "background") == 2 }
        for (event in listOf("start", "impression", "first_quartile", "midpoint", "third_quartile")) {
            // Each of these events must have fired exactly twice, once per ad; the event name is
            // the failure message.
            assertEquals(event, 2, tracked(event, "background"))
        }
    }

    @Test
    fun foregroundAdShowsItsBannerCountdownSkipButtonReportAndClickThrough() {
        val plugin = initialize(backgroundMode = false).also { plugin = it }
        SdkTestHost.setAppInForeground(true)
        val ui = AdViews()

        plugin.playAd(ui.skippableConfiguration(), "skippable_300x250")
        waitUntil { "status:STARTED" in events }
        // Read as soon as STARTED arrives; the open-measurement test sees this ad load with
        // skipOffset=1.0.
        assertEquals("1", ui.countdown.text)
        // The downloaded banner shows with the report-ad info icon; the report button waits for a tap on it.
        waitUntil { ui.report.visibility == View.GONE }
        // The visibility values and the banner's child count are compared as one list, so a
        // failure shows all three.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, 1), listOf(ui.banner.visibility, ui.info.visibility, ui.banner.childCount))

        ui.banner.performClick()
        assertEquals("clicked:skippable_300x250", events.last())
        // nextStartedActivity takes the intent off Robolectric's queue, so the later call at the
        // report step gets the report intent rather than this one.
        val opened = shadowOf(SdkTestHost.app).nextStartedActivity
        assertTrue(opened.dataString!!.startsWith("http://localhost:18089/click/skippable-"))
        ui.info.performClick()
        ui.report.performClick()
        val report = shadowOf(SdkTestHost.app).nextStartedActivity.dataString!!
        assertTrue(report, report.startsWith("http://localhost:18089/v1/report?id=skippable-"))

        // Skip becomes visible only after the countdown, so the test waits before clicking.
        waitUntil { ui.skip.visibility == View.VISIBLE }
        ui.skip.performClick()
        assertEquals("status:SKIPPED", events.last())
        assertEquals(View.GONE, ui.banner.visibility)
        waitUntil { listOf("banner_impression", "click", "skip").all { tracked(it, "skippable") == 1 } }
    }

    @Test
    fun playingAdIsPausedResumedAndStoppedByTheAppAndItsLifecycle() {
        val plugin = initialize(backgroundMode = false).also { plugin = it }
        SdkTestHost.setAppInForeground(true)
        assertEquals(AdStatus.IDLE, plugin.adStatus)

        plugin.playAd(AdViews().rewardedConfiguration(), "rewarded_300x250")
        waitUntil { "status:STARTED" in events }
        assertEquals(AdStatus.PLAYING, plugin.adStatus)

        // Each call is a separate user action, with the main thread's queue run in between.
        plugin.pauseAd().also { idle() }
        assertEquals(AdStatus.PAUSED, plugin.adStatus)
        plugin.pauseLifeCycle().also { idle() }
        plugin.resumePausedAd().also { idle() }
        // Still in the background: the ad stays paused until the app comes back.
        assertEquals(AdStatus.PAUSED, plugin.adStatus)
        plugin.resumeLifeCycle().also { idle() }
        assertEquals(AdStatus.PLAYING, plugin.adStatus)
        // A rewarded ad can't be skipped.
        plugin.skipAd().also { idle() }
        assertEquals(AdStatus.PLAYING, plugin.adStatus)

        // stopAd isn't followed by idle(): the status is already IDLE when the call returns.
        plugin.stopAd()
        assertEquals(AdStatus.IDLE, plugin.adStatus)
        // The list shows a single PAUSED and a single RESUMED even though two calls paused and two
        // resumed; drop(1) skips the initialization event.
        assertEquals(
            listOf("status:STARTED", "paid:rewarded_300x250:4.0:USD", "status:PAUSED", "paused:PauseMethodCalled",
                "status:RESUMED", "status:STOPPED"),
            events.drop(1)
        )
        waitUntil { listOf("pause", "resume", "stop").all { tracked(it, "rewarded") == 1 } }

        // An ad that begins while the app is in the background has sent no start: stopping cancels it.
        val fetched = requests(".mp3").size
        // No idle() after these calls: the next step only waits for the audio request.
        plugin.pauseLifeCycle()
        plugin.playAd(AdViews().rewardedConfiguration(), "rewarded_300x250")
        waitUntil { requests(".mp3").size > fetched }
        plugin.stopAd().also { idle() }
        assertEquals(listOf("status:CANCELED", AdStatus.IDLE), listOf(events.last(), plugin.adStatus))
    }

    @Test
    fun adAvailabilityAndEcpmComeFromTheSessionsCountryData() {
        // A plugin from getInstance that hasn't been initialized: no ad is available and the eCPM
        // is zero in USD.
        val unattached = EvtavioPlugin.getInstance()
        assertEquals(listOf(false, AdEcpm(0f, "USD")), listOf(unattached.isAdAvailable("rewarded"), unattached.getAdEcpm("rewarded")))

        val plugin = initialize(backgroundMode = false).also { plugin = it }

        // The stand-in serves the banner placements to an app in the foreground.
        assertEquals(listOf(true, false), listOf(plugin.isAdAvailable("rewarded_320x50"), plugin.isAdAvailable("background_300x250")))
        assertEquals(AdEcpm(4.0f, "USD"), plugin.getAdEcpm("rewarded_320x50"))
        // These rates match the paid events in the other tests, 4.0 for rewarded and 1.5 for
        // background; a placement name without a size still resolves.
        assertEquals(AdEcpm(1.5f, "USD"), plugin.getAdEcpm("background"))
    }

    @Test
    fun signalSettingsShapeTheRequestsSent() {
        val config = EvtavioConfig(forceTestAds = true, sendGeoLocation = true, onlySendContextualSignals = true)
        val plugin = initialize(backgroundMode = true, config).also { plugin = it }

        // Contextual-only, applied after geolocation, turns it back off and withholds the device id.
        val session = requests("/v1/session").single().body
        assertTrue(session, "\"send_geo_location\":false" in session && "\"tracking_preference\":\"ONLY_CONTEXTUAL_SIGNALS\"" in session)
        // Here the device object opens with platform; the ad request below expects it to open with
        // id instead.
        assertTrue(session, "\"device\":{\"platform\"" in session)

        plugin.sendAndroidIdAsAFallback = true
        plugin.sendGeoLocation = true
        // forceTestAds keeps its config value, and after the two setters onlySendContextualSignals
        // reads false even though the config set it true.
        assertEquals(listOf(true, true, false), listOf(plugin.forceTestAds, plugin.sendAdvertisingId, plugin.onlySendContextualSignals))
        plugin.playBackgroundAd("background_320x50")
        waitUntil { "status:STARTED" in events }

        val request = adRequests(cached = false).single().body
        // Each field is its own assertion message, so a failure names the missing field.
        for (field in listOf("\"test\":true", "\"send_geo_location\":true", "\"tracking_preference\":\"ADVERTISING_ID_WITH_FALLBACK\"", "\"device\":{\"id\":")) {
            assertTrue(field, field in request)
        }
        // Test ads pay nothing.
        assertTrue(events.none { it.startsWith("paid:") })
    }

    @Test
    fun cachedAdUnitIsPlayedFromTheCacheAndCachedAgain() {
        val plugin = initialize(backgroundMode = true).also { plugin = it }
        // Initialization alone made exactly one caching request, for background_300x250.
        assertTrue(adRequests(cached = true).single().body.contains("\"unit_id\":\"background_300x250\""))
        // Waits for the log line that reports the cached sequence before playing, so the play can
        // use it.
        waitUntil { logged("Ad sequence of background_300x250 updated: 2 ad(s).") }

        plugin.playBackgroundAd("background_300x250")
        waitUntil { "status:FINISHED" in events }

        assertTrue(adRequests(cached = false).isEmpty())
        assertEquals(2, events.count { it.startsWith("paid:background_300x250") })
        waitUntil { adRequests(cached = true).size == 2 }
    }

    @Test
    fun frequencyCapStopsAdsAfterTheSessionsImpressions() {
        val plugin = initialize(backgroundMode = true).also { plugin = it }

        // it runs from 0 to 2; on the second pass, with it = 1, the wait ends at two STARTED
        // events.
        repeat(3) {
            plugin.playBackgroundAd("background_320x50")
            waitUntil { events.count { it == "status:STARTED" } == it + 1 }
            plugin.stopAd()
        }
        plugin.playBackgroundAd("background_320x50")
        idle()

        assertTrue(logged("Frequency cap has been reached."))
        // Only three ad requests were made: the fourth play never asked for an ad.
        assertEquals(3, adRequests(cached = false).size)
        assertEquals(3, events.count { it == "status:STOPPED" })
        assertEquals(AdStatus.IDLE, plugin.adStatus)
    }

    @Test
    fun errorsAreReportedToTheSessionsErrorUrl() {
        val plugin = initialize(backgroundMode = false).also { plugin = it }
        val views = AdViews()
        // An anonymous AdConfiguration subclass, neither skippable nor rewarded, with null report
        // views; playAd reports it as an unsupported type.
        val unsupported = object : AdConfiguration(CountdownConfiguration(views.countdown, views.timer), ReportAdConfiguration(null, null)) {}

        plugin.playAd(unsupported, "rewarded_300x250")
        waitUntil { requests("/v1/errors").isNotEmpty() }

        val report = requests("/v1/errors").single()
        assertEquals("POST", report.method)
        for (field in listOf("\"app\":{\"bundle_id\":\"${SdkTestHost.BUNDLE_ID}\"}", "\"error_session\":{\"id\":\"",
            "\"error\":{\"code\":600,\"message\":\"Failed to setup UI elements: Unsupported ad configuration type")) {
            assertTrue(report.body, field in report.body)
        }
    }

    @Test
    fun openMeasurementSessionRecordsTheAdsEvents() {
        val plugin = initialize(backgroundMode = false).also { plugin = it }
        SdkTestHost.setAppInForeground(true)
        val ui = AdViews()
        // Counts the sessions already created, so the wait below catches the one for this ad.
        val sessionsBefore = AdSession.created.size

        plugin.playAd(ui.skippableConfiguration(), "skippable_300x250")
        // The session starts when the banner shows, with the events the ad fired before that.
        waitUntil { AdSession.created.size > sessionsBefore }
        val session = AdSession.created.last()
        // Skip is pressed only after the impression is recorded and the button shows.
        waitUntil { "impressionOccurred" in session.events && ui.skip.visibility == View.VISIBLE }
        plugin.skipAd()

        assertEquals("adserver-stub", session.context.verificationScriptResources.single().vendorKey)
        // Obstruction registrations are dropped, leaving only the ad events to compare in order.
        val recorded = session.events.filterNot { it.startsWith("addFriendlyObstruction") }
        assertEquals(
            listOf("start", "loaded skippable=true skipOffset=1.0 autoPlay=true position=STANDALONE", "start duration=3.0 volume=1.0"),
            recorded.take(3)
        )
        assertEquals(listOf("skipped", "finish"), recorded.takeLast(2))
    }
}
