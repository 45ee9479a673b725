/*
 * Wraps the Open Measurement SDK behind public methods that return false instead of throwing, each
 * delegating to a private execute method. Calls must run in this order: start activates Omid once,
 * registerVerificationNode queues nodes, startMeasurement builds and starts one session,
 * recordEvent forwards events, and stopMeasurement finishes the session. The measurementSession
 * field links these calls and holds at most one active session. Verification nodes gather in a
 * list that is read when a session is created and cleared only by stopMeasurement.
 */
package com.evtavio.sdk.services.openmeasurement

import android.content.Context
import android.view.View

import com.evtavio.sdk.data.enums.TrackingEvent
import com.evtavio.sdk.data.models.VerificationNode
import com.evtavio.sdk.services.openmeasurement.util.AdFormat
import com.evtavio.sdk.services.openmeasurement.util.AdSessionFactory
import com.evtavio.sdk.services.openmeasurement.util.MeasurementSession
import com.iab.omid.library.audiomob.Omid
import com.iab.omid.library.audiomob.adsession.media.Position
import com.iab.omid.library.audiomob.adsession.media.VastProperties

class OpenMeasurementService(context: Context) {
  private val TAG = "Evtavio"

  private var applicationContext: Context = context
  /**
   * Shared across sessions: filled by registerVerificationNode, passed to AdSessionFactory at
   * session creation, and emptied in executeStopMeasurement. Duplicate nodes are kept.
   */
  private var verificationNodes: MutableList<VerificationNode> = emptyList<VerificationNode>().toMutableList()
  /**
   * Set by a successful start and passed to AdSessionFactory as the partner version.
   */
  private var evtavioVersion: String? = null
  private var isStarted: Boolean = false

  private var measurementSession: MeasurementSession? = null

  /**
   * Returns false when the version is null or empty or Omid does not become active; otherwise
   * returns true.
   */
  fun start(version: String?): Boolean {
    try {
      // Returning early here skips the "Already started." throw in executeStart, so repeated start
      // calls report success.
      if (isStarted) return true

      executeStart(version)
    } catch (e: Exception) {
      return false
    }

    return true
  }

  /**
   * Nodes added after startMeasurement are used only by the next session, because the list is read
   * when a session is created.
   */
  @Throws(Exception::class)
  fun registerVerificationNode(vendor: String, resource: String, parameters: String?) {
    try {
      verificationNodes.add(VerificationNode(vendor, resource, parameters))
    } catch (e: Exception) {
      throw Exception("OM SDK failed to activate: ${e.message}")
    }
  }

  /**
   * Returns false if start has not succeeded, duration is exactly zero, adFormatInt is not 0 or 1,
   * or building, starting or loading the session throws.
   */
  fun startMeasurement(duration: Float, adFormatInt: Int, skipOffset: Float, minDurationToShowSkipButton: Float, view: View, impressionDelay: Long, skipButton: View?, countdownText: View?, adProgressBar: View?, reportButton: View?, infoIcon: View?, isBackupBanner: Boolean): Boolean {
    try {
      checkStarted()

      executeStartMeasurement(duration, adFormatInt, skipOffset, minDurationToShowSkipButton, view, impressionDelay, skipButton, countdownText, adProgressBar, reportButton, infoIcon, isBackupBanner)
    } catch (e: Exception) {
      return false
    }

    return true
  }

  /**
   * event is an index into TrackingEvent.entries; an out-of-range index, no active session or an
   * unmapped event gives false.
   */
  fun recordEvent(event: Int): Boolean {
    try {
      executeRecordEvent(event)
    } catch (e: Exception) {
      return false
    }

    return true
  }

  /**
   * Returns false when no session is active, so a second call in a row returns false.
   */
  fun stopMeasurement(): Boolean {
    try {
      executeStopMeasurement()
    } catch (e: Exception) {
      return false
    }

    return true
  }

  /**
   * Starts the Open Measurement SDK. Must be called before starting a measurement session.
   */
  private fun executeStart(version: String?) {
    if (isStarted)
      throw Exception("Already started.")

    if (version == null)
      throw Exception("Version is null.")

    if (version.isEmpty())
      throw Exception("Version is empty.")

    // Stored before activation; if Omid fails to activate, isStarted stays false and the next
    // start overwrites this value.
    evtavioVersion = version

    Omid.activate(applicationContext)

    if (!Omid.isActive())
      throw Exception("Omid didn't activate.")

    isStarted = true
  }

  /**
   * Starts an ad measurement session and reports the loaded event.
   */
  private fun executeStartMeasurement(duration: Float, adFormatInt: Int, skipOffset: Float, minDurationToShowSkipButton: Float, view: View, impressionDelay: Long, skipButton: View?, countdownText: View?, adProgressBar: View?, reportButton: View?, infoIcon: View?, isBackupBanner: Boolean) {
    var currentSession: MeasurementSession? = null
    try {
      checkStarted()

      // Only zero is rejected here; a negative duration passes and is rejected later, when the
      // Start event is recorded.
      if (duration == 0F)
        throw Exception("duration is invalid: ${duration}.")

      val adSession = AdSessionFactory.getNativeAdSession(applicationContext, null, verificationNodes, evtavioVersion, view, skipButton, countdownText, adProgressBar, reportButton, infoIcon, isBackupBanner)
      currentSession = MeasurementSession(adSession, duration, impressionDelay)
      currentSession.startAdSession()

      // Uses the enum's ordinal index: 0 gives rewarded and 1 gives skippable. Any other value
      // throws, and the catch finishes the session that was already started.
      val adFormat = AdFormat.entries[adFormatInt]

      // Determine VastProperties based on ad format and skip offset
      val vastProperties = if (adFormat == AdFormat.skippable && duration >= minDurationToShowSkipButton) {
        // Example: skippable, duration 30 and minimum 5 use skipOffset. Skippable with duration 4
        // and minimum 5 falls to the non-skippable branch.
        VastProperties.createVastPropertiesForSkippableMedia(skipOffset, true, Position.STANDALONE)
      } else {
        VastProperties.createVastPropertiesForNonSkippableMedia(true, Position.STANDALONE)
      }

      currentSession.adEventsLoaded(vastProperties)
      // The session is stored only after loaded succeeds, so a failure above leaves recordEvent
      // and stopMeasurement without this session; the catch finishes it.
      measurementSession = currentSession
    } catch (e: Exception) {
      // currentSession is still null if the factory or the constructor threw, so only a created
      // session gets finished.
      currentSession?.finishAdSession()
      throw e
    }
  }

  /**
   * Records a tracking event for the active measurement session.
   */
  private fun executeRecordEvent(event: Int) {
    val trackingEvent = TrackingEvent.entries[event]
    // With no active session, the safe call yields null and the elvis operator throws instead.
    measurementSession?.recordEvent(trackingEvent) ?: throw Exception("No active measurement session.")
  }

  /**
   * Finishes the active measurement session and clears the registered verification nodes.
   */
  private fun executeStopMeasurement() {
    val currentSession = measurementSession ?: throw Exception("No active measurement session.")

    // If finish throws, the field and the node list are left unchanged, and stopMeasurement
    // returns false.
    currentSession.finishAdSession()
    measurementSession = null
    verificationNodes.clear()
  }

  @Throws(Exception::class)
  private fun checkStarted() {
    // Both checks run on every call, so a measurement is refused whenever Omid reports inactive,
    // even after a successful start.
    if (!isStarted)
      throw Exception("Not started.")

    if (!Omid.isActive())
      throw Exception("Omid is not active.")
  }
}
