/*
 * Holds one started-or-pending AdSession together with its AdEvents and MediaEvents, both created
 * at construction. It maps TrackingEvent values to OM calls. The service calls startAdSession,
 * then adEventsLoaded, then recordEvent as often as needed, and finally finishAdSession.
 */
package com.evtavio.sdk.services.openmeasurement.util

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.evtavio.sdk.data.enums.TrackingEvent
import com.iab.omid.library.audiomob.adsession.AdEvents
import com.iab.omid.library.audiomob.adsession.AdSession
import com.iab.omid.library.audiomob.adsession.media.InteractionType
import com.iab.omid.library.audiomob.adsession.media.MediaEvents
import com.iab.omid.library.audiomob.adsession.media.VastProperties

class MeasurementSession(
  private val adSession: AdSession,
  private val adDuration: Float,
  private val impressionDelayMillis: Long) {

  private val TAG = "Evtavio"

  private val mediaEvents: MediaEvents
  private val adEvents: AdEvents

  /**
   * Both event objects are created here, so a failure makes the constructor throw before
   * startAdSession runs.
   */
  init {
    mediaEvents = MediaEvents.createMediaEvents(adSession)
    adEvents = AdEvents.createAdEvents(adSession)
  }

  fun startAdSession() {
    this.adSession.start()
  }

  fun finishAdSession() {
    this.adSession.finish()
  }

  fun adEventsLoaded(vastProps: VastProperties) {
    adEvents.loaded(vastProps)
  }

  /**
   * Records a specific tracking event.
   * The impression is reported on the main thread after the configured delay.
   * @param trackingEvent The TrackingEvent to record.
   */
  @Throws(Exception::class)
  fun recordEvent(trackingEvent: TrackingEvent) {
    // Each listed event maps to one OM call; unlisted events reach the else branch and throw.
    when (trackingEvent) {
      // The impression fires impressionDelayMillis later on the main looper, outside the caller's try, so
      // failures there are logged here.
      TrackingEvent.Impression -> Handler(Looper.getMainLooper()).postDelayed({
        try {
          this.adEvents.impressionOccurred()
        } catch (e: Exception) {
          Log.w(TAG, "Impression failed: ${e.message}")
        }
      }, impressionDelayMillis)

      TrackingEvent.Start -> {
        // Example: a duration of 30 gives start(30, 1.0). A duration of 0 or below throws, and the
        // service turns that into false.
        if (this.adDuration > 0f) {
          // The second argument is the player volume, fixed at full.
          mediaEvents.start(this.adDuration, 1.0f)
        } else {
          throw Exception("Invalid ad duration: ${this.adDuration}")
        }
      }

      TrackingEvent.FirstQuartile -> mediaEvents.firstQuartile()

      TrackingEvent.Midpoint -> mediaEvents.midpoint()

      TrackingEvent.ThirdQuartile -> mediaEvents.thirdQuartile()

      TrackingEvent.Complete -> mediaEvents.complete()

      TrackingEvent.Pause -> mediaEvents.pause()

      TrackingEvent.Resume -> mediaEvents.resume()

      TrackingEvent.Skip -> mediaEvents.skipped()
      // A clickthrough is reported as a click interaction, not as a media progress event.
      TrackingEvent.Clickthrough -> mediaEvents.adUserInteraction(InteractionType.CLICK)

      else -> {
        throw Exception("Invalid tracking event: ${trackingEvent}")
      }
    }
  }
}
