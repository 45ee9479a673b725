// Stand-in for the OMID ad-session types: AdSession records, in order, what the SDK reports to it (events is what a test reads).
package com.iab.omid.library.audiomob.adsession

import android.view.View
import com.iab.omid.library.audiomob.adsession.media.VastProperties
import java.net.URL

enum class CreativeType { AUDIO }

enum class ImpressionType { AUDIBLE }

enum class Owner { NATIVE }

enum class FriendlyObstructionPurpose { OTHER }

class AdSessionConfiguration private constructor(
    creativeType: CreativeType,
    impressionType: ImpressionType,
    impressionOwner: Owner,
    mediaEventsOwner: Owner,
    isolateVerificationScripts: Boolean,
) {
    companion object {
        fun createAdSessionConfiguration(
            creativeType: CreativeType, impressionType: ImpressionType, impressionOwner: Owner,
            mediaEventsOwner: Owner, isolateVerificationScripts: Boolean,
        ) = AdSessionConfiguration(creativeType, impressionType, impressionOwner, mediaEventsOwner, isolateVerificationScripts)
    }
}

class Partner private constructor(name: String, version: String?) {
    companion object {
        fun createPartner(name: String, version: String?) = Partner(name, version)
    }
}

class VerificationScriptResource private constructor(val vendorKey: String?, resourceUrl: URL, parameters: String?) {
    companion object {
        fun createVerificationScriptResourceWithoutParameters(resourceUrl: URL) =
            VerificationScriptResource(null, resourceUrl, null)

        fun createVerificationScriptResourceWithParameters(vendorKey: String?, resourceUrl: URL, parameters: String) =
            VerificationScriptResource(vendorKey, resourceUrl, parameters)
    }
}

class AdSessionContext private constructor(
    partner: Partner,
    omidJs: String,
    val verificationScriptResources: List<VerificationScriptResource>,
    contentUrl: String?,
    customReferenceData: String?,
) {
    companion object {
        fun createNativeAdSessionContext(
            partner: Partner, omidJs: String, verificationScriptResources: List<VerificationScriptResource>,
            contentUrl: String?, customReferenceData: String?,
        ) = AdSessionContext(partner, omidJs, verificationScriptResources.toList(), contentUrl, customReferenceData)
    }
}

class AdSession private constructor(configuration: AdSessionConfiguration, val context: AdSessionContext) {
    private val recorded = ArrayList<String>()
    private var started = false
    private var finished = false

    /** What was reported, in order, e.g. "start", "loaded skippable=false", "impressionOccurred", "finish". */
    val events: List<String>
        get() = synchronized(recorded) { recorded.toList() }

    /**
     * Records the call only and ignores the view, which the real SDK keeps as the ad view for
     * viewability measurement.
     */
    fun registerAdView(adView: View) = log("registerAdView")

    fun addFriendlyObstruction(view: View, purpose: FriendlyObstructionPurpose, detailedReason: String) =
        log("addFriendlyObstruction $purpose $detailedReason")

    fun start() {
        if (started) return
        started = true
        log("start")
    }

    fun finish() {
        if (!started || finished) return
        finished = true
        log("finish")
    }

    /** An ad or media event. */
    internal fun event(name: String) = log(name)

    private fun log(entry: String) {
        synchronized(recorded) { recorded += entry }
    }

    companion object {
        private val all = ArrayList<AdSession>()

        /** Every session created in this process, oldest first. */
        val created: List<AdSession>
            get() = synchronized(all) { all.toList() }

        /**
         * Ignores the configuration and never checks Omid.isActive(); the real OMID SDK throws
         * when a session is created before Omid.activate.
         */
        fun createAdSession(configuration: AdSessionConfiguration, context: AdSessionContext) =
            AdSession(configuration, context).also { synchronized(all) { all += it } }
    }
}

class AdEvents private constructor(private val session: AdSession) {
    fun loaded(vastProperties: VastProperties) = session.event(
        "loaded skippable=${vastProperties.isSkippable} skipOffset=${vastProperties.skipOffset} autoPlay=${vastProperties.isAutoPlay} position=${vastProperties.position}")

    fun impressionOccurred() = session.event("impressionOccurred")

    companion object {
        fun createAdEvents(adSession: AdSession) = AdEvents(adSession)
    }
}
