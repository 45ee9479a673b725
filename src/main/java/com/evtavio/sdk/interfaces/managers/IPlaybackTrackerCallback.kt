/*
 * Receives the playback position and the content duration; the position may be null.
 */
package com.evtavio.sdk.interfaces.managers

interface IPlaybackTrackerCallback {
    fun onPostPlaybackTimer(currentPosition: Long?, contentDuration: Long)
}
