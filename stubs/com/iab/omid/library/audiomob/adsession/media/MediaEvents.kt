// Stand-in for the OMID media types (MediaEvents, VastProperties, Position, InteractionType): media events go to the session's record.
package com.iab.omid.library.audiomob.adsession.media

import com.iab.omid.library.audiomob.adsession.AdSession

enum class Position { STANDALONE }

enum class InteractionType { CLICK }

class VastProperties private constructor(val isSkippable: Boolean, val skipOffset: Float?, val isAutoPlay: Boolean, val position: Position) {
    companion object {
        fun createVastPropertiesForSkippableMedia(skipOffset: Float, isAutoPlay: Boolean, position: Position) =
            VastProperties(true, skipOffset, isAutoPlay, position)

        fun createVastPropertiesForNonSkippableMedia(isAutoPlay: Boolean, position: Position) =
            VastProperties(false, null, isAutoPlay, position)
    }
}

class MediaEvents private constructor(private val session: AdSession) {
    /**
     * Accepts any duration and volume; the real OMID SDK throws for a duration that is not
     * positive or a volume outside 0 to 1.
     */
    fun start(duration: Float, mediaPlayerVolume: Float) = session.event("start duration=$duration volume=$mediaPlayerVolume")

    fun firstQuartile() = session.event("firstQuartile")
    fun midpoint() = session.event("midpoint")
    fun thirdQuartile() = session.event("thirdQuartile")
    fun complete() = session.event("complete")
    fun pause() = session.event("pause")
    fun resume() = session.event("resume")
    fun skipped() = session.event("skipped")
    fun adUserInteraction(interactionType: InteractionType) = session.event("adUserInteraction $interactionType")

    companion object {
        fun createMediaEvents(adSession: AdSession) = MediaEvents(adSession)
    }
}
