package com.evtavio.sdk

import android.app.Application
import android.media.AudioManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import android.os.Looper
import adserver.AdServerStub
import com.evtavio.sdk.data.callbacks.AdPlaybackStatus
import com.evtavio.sdk.data.callbacks.EvtavioAdData
import com.evtavio.sdk.data.callbacks.EvtavioAdEcpm
import com.evtavio.sdk.data.callbacks.EvtavioAdSequence
import com.evtavio.sdk.data.enums.FailureReason
import com.evtavio.sdk.data.enums.InitializationStatus
import com.evtavio.sdk.data.enums.PauseAdEnum
import com.evtavio.sdk.interfaces.managers.IEvtavioCallback
import com.evtavio.sdk.managers.EvtavioPluginManager
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Test host: an app's view of the SDK, started against the ad server stand-in, with the callbacks
 * it received kept as text ("status:STARTED", "paid:background_300x250:1.5:USD", ...).
 */
object SdkTestHost {
    const val API_KEY = "test-api-key"
    const val BUNDLE_ID = "com.example.host"

    val events = mutableListOf<String>()

    val callback = object : IEvtavioCallback {
        override fun onAdDataAvailable(adData: EvtavioAdData) {
            events += "data:${adData.adUnit}:${adData.banner?.imageUrl != null}"
        }
        override fun onAdClicked(adUnitId: String) { events += "clicked:$adUnitId" }
        override fun onAdFailed(adUnitId: String, failureReason: FailureReason) { events += "failed:$failureReason" }
        override fun onAdPaid(evtavioAdEcpm: EvtavioAdEcpm) {
            events += "paid:${evtavioAdEcpm.adUnit}:${evtavioAdEcpm.cpm}:${evtavioAdEcpm.currency}"
        }
        override fun onAdPlaybackPaused(pauseReason: PauseAdEnum) { events += "paused:$pauseReason" }
        override fun onSDKInitialized(status: InitializationStatus) { events += "initialized:$status" }
        override fun onAdPlaybackStatusChanged(adSequence: EvtavioAdSequence?, status: AdPlaybackStatus) {
            events += "status:$status"
        }
    }

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Ads that earlier tests fetched or tracked: their tracking requests may still arrive late. */
    private val earlierAds = mutableSetOf<String>()

    private fun adId(path: String) = Regex("^/(?:media|v1/events)/([^/.]+)").find(path)?.groupValues?.get(1)

    /** Clears what a previous test left in the SDK's singletons and in the stand-in's record. */
    fun reset() {
        AdServerStub.start()
        earlierAds += AdServerStub.received.mapNotNull { adId(it.path) }
        AdServerStub.clear()
        events.clear()
        setVolume(0.5f)
        setAppInForeground(false)
        for (type in listOf(EvtavioPlugin::class.java, EvtavioPluginManager::class.java)) {
            type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }

    /** Sets the music volume, as the user does with the volume keys. */
    fun setVolume(ratio: Float) {
        val audioManager = app.getSystemService(AudioManager::class.java)!!
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (max * ratio).toInt(), 0)
    }

    /**
     * Moves the app's process lifecycle, which Android drives from the app's activities (on a
     * device lifecycle-process's startup provider attaches it to them; Robolectric runs no provider).
     */
    fun setAppInForeground(foreground: Boolean) {
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).currentState =
            if (foreground) Lifecycle.State.RESUMED else Lifecycle.State.CREATED
    }

    /**
     * Initializes as an app does and waits until the session's configuration is stored: the
     * stand-in's session has ad units to cache, which are requested once it is.
     */
    fun initialize(backgroundMode: Boolean, config: EvtavioConfig? = null): EvtavioPlugin {
        val plugin = EvtavioPlugin.initialize(app, API_KEY, BUNDLE_ID, backgroundMode, config)
        plugin.setCallbacks(callback)
        waitUntil { adRequests(cached = true).isNotEmpty() }
        return plugin
    }

    /** Whether the SDK wrote this line to its log. */
    fun logged(message: String) = ShadowLog.getLogsForTag("Evtavio").any { it.msg == message }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper in 10 ms steps of its clock while the SDK's threads and the stand-in work. */
    fun waitUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out; callbacks: $events" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
    }

    /** What the stand-in received on these paths; requests with a body are this host's (its bundle id). */
    fun requests(pathPart: String) = AdServerStub.received.filter {
        pathPart in it.path && (it.body.isEmpty() || "\"bundle_id\":\"$BUNDLE_ID\"" in it.body)
    }

    /**
     * How many times the stand-in received the tracking event (its URLs end with the event's name)
     * for this test's ads whose id starts with its placement; a late request of an earlier test's
     * ads doesn't count.
     */
    fun tracked(event: String, adIdPrefix: String) =
        requests("/v1/events/$adIdPrefix-").count { it.path.endsWith("/$event") && adId(it.path) !in earlierAds }

    fun adRequests(cached: Boolean) = requests("/v1/ads/").filter { "\"cached\":$cached" in it.body }
}
