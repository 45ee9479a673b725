// Stand-in for the Cast media request types (play-services-cast): MediaInfo, MediaMetadata, MediaLoadRequestData, MediaSeekOptions.
package com.google.android.gms.cast

import com.google.android.gms.common.images.WebImage

class MediaInfo private constructor(
    val contentId: String,
    val streamType: Int,
    val contentType: String?,
    val metadata: MediaMetadata?,
) {
    class Builder(private val contentId: String) {
        private var streamType = STREAM_TYPE_BUFFERED
        private var contentType: String? = null
        private var metadata: MediaMetadata? = null

        fun setStreamType(streamType: Int) = apply { this.streamType = streamType }
        fun setContentType(contentType: String) = apply { this.contentType = contentType }
        fun setMetadata(metadata: MediaMetadata) = apply { this.metadata = metadata }
        fun build() = MediaInfo(contentId, streamType, contentType, metadata)
    }

    companion object {
        const val STREAM_TYPE_BUFFERED = 1
    }
}

class MediaMetadata(val mediaType: Int) {
    private val strings = HashMap<String, String>()
    val images = ArrayList<WebImage>()

    /**
     * Strings stored here cannot be read back, as this stub has no getString, unlike the library's
     * MediaMetadata.
     */
    fun putString(key: String, value: String) { strings[key] = value }
    fun addImage(image: WebImage) { images += image }

    companion object {
        const val MEDIA_TYPE_MUSIC_TRACK = 3
        const val KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE"
    }
}

class MediaLoadRequestData private constructor(val mediaInfo: MediaInfo?, val currentTime: Long) {
    class Builder {
        private var mediaInfo: MediaInfo? = null
        private var currentTime = 0L

        fun setMediaInfo(mediaInfo: MediaInfo) = apply { this.mediaInfo = mediaInfo }
        fun setCurrentTime(currentTime: Long) = apply { this.currentTime = currentTime }
        fun build() = MediaLoadRequestData(mediaInfo, currentTime)
    }
}

class MediaSeekOptions private constructor(val position: Long, val resumeState: Int) {
    class Builder {
        private var position = 0L
        private var resumeState = RESUME_STATE_UNCHANGED

        fun setPosition(position: Long) = apply { this.position = position }
        fun setResumeState(resumeState: Int) = apply { this.resumeState = resumeState }
        fun build() = MediaSeekOptions(position, resumeState)
    }

    companion object {
        const val RESUME_STATE_UNCHANGED = 0
        const val RESUME_STATE_PLAY = 1
    }
}
