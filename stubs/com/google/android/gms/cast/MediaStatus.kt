// Stand-in for com.google.android.gms.cast.MediaStatus: the player state the stand-in cast device reports.
package com.google.android.gms.cast

class MediaStatus internal constructor(val playerState: Int) {
    companion object {
        const val PLAYER_STATE_IDLE = 1
        const val PLAYER_STATE_PLAYING = 2
        const val PLAYER_STATE_PAUSED = 3
        const val PLAYER_STATE_BUFFERING = 4
        const val PLAYER_STATE_LOADING = 5
        const val IDLE_REASON_NONE = 0
        const val IDLE_REASON_FINISHED = 1
        const val IDLE_REASON_CANCELED = 2
    }
}
