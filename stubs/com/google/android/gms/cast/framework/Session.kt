// Stand-in for the Cast session types (play-services-cast-framework): Session and CastSession.
package com.google.android.gms.cast.framework

import com.google.android.gms.cast.framework.media.RemoteMediaClient

abstract class Session internal constructor(val sessionId: String) {
    var isConnected = false
        internal set
}

class CastSession internal constructor(sessionId: String) : Session(sessionId) {
    private val client = RemoteMediaClient()

    val remoteMediaClient: RemoteMediaClient?
        get() = if (isConnected) client else null

    internal fun end() {
        isConnected = false
        client.release()
    }
}
