// Stand-in for com.google.android.gms.cast.framework.media.RemoteMediaClient: the stand-in cast device's player, timed by the clock; a local MP3's length is read from its frame header.
package com.google.android.gms.cast.framework.media

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.MediaStatus
import java.io.File

class RemoteMediaClient internal constructor() {
    abstract class Callback {
        open fun onStatusUpdated() {}
    }

    fun interface ProgressListener {
        fun onProgressUpdated(progressMs: Long, durationMs: Long)
    }

    private val handler = Handler(Looper.getMainLooper())
    private val callbacks = ArrayList<Callback>()
    private val progressListeners = LinkedHashMap<ProgressListener, Long>()
    private var contentId: String? = null
    private var positionMs = 0L
    private var positionTakenAt = 0L

    var mediaStatus: MediaStatus? = null
        private set
    var idleReason = MediaStatus.IDLE_REASON_NONE
        private set
    var streamDuration = 0L
        private set

    val isPlaying: Boolean
        get() = mediaStatus?.playerState == MediaStatus.PLAYER_STATE_PLAYING
    val isPaused: Boolean
        get() = mediaStatus?.playerState == MediaStatus.PLAYER_STATE_PAUSED

    val approximateStreamPosition: Long
        get() {
            if (!isPlaying) return positionMs
            // No device plays anything: the position is the last saved one plus the uptime elapsed
            // since then, capped at the known length.
            val position = positionMs + SystemClock.uptimeMillis() - positionTakenAt
            return if (streamDuration > 0) minOf(position, streamDuration) else position
        }

    fun load(request: MediaLoadRequestData) {
        val id = request.mediaInfo?.contentId ?: return
        contentId = id
        // This stays 0, so the media never finishes, unless the id is a local MP3 file path; the
        // library takes the length from the receiver.
        streamDuration = durationOf(id)
        positionMs = request.currentTime
        positionTakenAt = SystemClock.uptimeMillis()
        setState(MediaStatus.PLAYER_STATE_LOADING)
        // Loading always becomes playing on the next main-thread message and buffering is never
        // reported, unlike a real receiver.
        handler.post { if (contentId == id && mediaStatus?.playerState == MediaStatus.PLAYER_STATE_LOADING) setState(MediaStatus.PLAYER_STATE_PLAYING) }
    }

    fun play() {
        if (isPaused) setState(MediaStatus.PLAYER_STATE_PLAYING)
    }

    fun pause() {
        if (isPlaying) setState(MediaStatus.PLAYER_STATE_PAUSED)
    }

    fun stop() {
        if (contentId == null) return
        contentId = null
        setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED)
    }

    fun seek(options: MediaSeekOptions) {
        if (contentId == null) return
        positionMs = if (streamDuration > 0) options.position.coerceIn(0, streamDuration) else maxOf(options.position, 0)
        positionTakenAt = SystemClock.uptimeMillis()
        val resumed = options.resumeState == MediaSeekOptions.RESUME_STATE_PLAY
        setState(if (resumed) MediaStatus.PLAYER_STATE_PLAYING else mediaStatus!!.playerState)
    }

    fun registerCallback(callback: Callback) {
        if (callback !in callbacks) callbacks += callback
    }

    fun unregisterCallback(callback: Callback) {
        callbacks -= callback
    }

    fun addProgressListener(listener: ProgressListener, periodMs: Long): Boolean {
        progressListeners[listener] = periodMs
        if (isPlaying) { handler.removeCallbacks(tick); handler.post(tick) }
        return true
    }

    fun removeProgressListener(listener: ProgressListener) {
        progressListeners -= listener
    }

    internal fun release() {
        handler.removeCallbacksAndMessages(null)
        contentId = null
        mediaStatus = null
    }

    private fun setState(state: Int, reason: Int = MediaStatus.IDLE_REASON_NONE) {
        positionMs = approximateStreamPosition
        positionTakenAt = SystemClock.uptimeMillis()
        mediaStatus = MediaStatus(state)
        idleReason = reason
        handler.removeCallbacks(tick)
        handler.post { callbacks.toList().forEach { it.onStatusUpdated() } }
        if (state == MediaStatus.PLAYER_STATE_PLAYING) handler.post(tick)
    }

    /** While playing: reports progress each period and ends the media when its length is reached. */
    private val tick: Runnable = object : Runnable {
        override fun run() {
            val position = approximateStreamPosition
            if (streamDuration in 1..position) {
                contentId = null
                setState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_FINISHED)
                return
            }
            progressListeners.keys.toList().forEach { it.onProgressUpdated(position, streamDuration) }
            val period = progressListeners.values.minOrNull() ?: 1000L
            // The next tick comes after the shortest listener period or the time left, whichever
            // is less: a period of 1000 with 300 ms left waits 300.
            handler.postDelayed(this, if (streamDuration > 0) minOf(period, streamDuration - position) else period)
        }
    }

    private companion object {
        val MPEG1_LAYER3_KBPS = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0)
        val MPEG2_LAYER3_KBPS = intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0)

        /** Length in ms of a constant-bit-rate MP3 in a local file; 0 when unknown. */
        fun durationOf(contentId: String): Long {
            val file = Uri.parse(contentId).path?.let(::File)?.takeIf { it.isFile } ?: return 0
            val bytes = file.readBytes()
            val start = (0 until bytes.size - 2).firstOrNull {
                bytes[it] == 0xFF.toByte() && bytes[it + 1].toInt() and 0xE6 == 0xE2
            } ?: return 0
            val table = if (bytes[start + 1].toInt() and 0x18 == 0x18) MPEG1_LAYER3_KBPS else MPEG2_LAYER3_KBPS
            val kbps = table[bytes[start + 2].toInt() shr 4 and 0xF]
            return if (kbps == 0) 0 else (bytes.size - start) * 8L / kbps
        }
    }
}
