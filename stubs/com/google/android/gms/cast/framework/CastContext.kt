// Stand-in for com.google.android.gms.cast.framework.CastContext and its SessionManager: sessions on one stand-in cast device.
package com.google.android.gms.cast.framework

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper

class CastContext private constructor(private val context: Context) {
    /** Read, as the framework does, from the OptionsProvider that the manifest names. */
    internal val castOptions: CastOptions = run {
        @Suppress("DEPRECATION")
        val name = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY)
            ?: throw IllegalStateException("The manifest has no meta-data $OPTIONS_PROVIDER_CLASS_NAME_KEY")
        (Class.forName(name).getDeclaredConstructor().newInstance() as OptionsProvider).getCastOptions(context)
    }

    val sessionManager = SessionManager(castOptions)

    companion object {
        const val OPTIONS_PROVIDER_CLASS_NAME_KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME"
        private var shared: CastContext? = null

        fun getSharedInstance(context: Context): CastContext {
            val app = context.applicationContext
            // A different application context builds a fresh instance with its own SessionManager,
            // unlike the framework, which keeps one per process.
            return shared?.takeIf { it.context === app } ?: CastContext(app).also { shared = it }
        }
    }
}

class SessionManager internal constructor(private val options: CastOptions) {
    private val handler = Handler(Looper.getMainLooper())
    private val listeners = ArrayList<SessionManagerListener<Session>>()
    private var sessionCount = 0

    /** The session starting, running or ending on the stand-in device; null when there is none. */
    var currentCastSession: CastSession? = null
        private set

    fun addSessionManagerListener(listener: SessionManagerListener<Session>) {
        if (listener !in listeners) listeners += listener
    }

    fun removeSessionManagerListener(listener: SessionManagerListener<Session>) {
        listeners -= listener
    }

    /** What the media-route button does: connect to the stand-in device, or disconnect from it. */
    internal fun toggleSession() {
        val session = currentCastSession
        if (session == null) {
            // Starting always succeeds without any device discovery, so onSessionStartFailed and
            // the resume and suspend events are never sent.
            val started = CastSession("${options.receiverApplicationId}-${++sessionCount}")
            currentCastSession = started
            notify { it.onSessionStarting(started) }
            handler.post {
                started.isConnected = true
                listeners.toList().forEach { it.onSessionStarted(started, started.sessionId) }
            }
        } else if (session.isConnected) {
            notify { it.onSessionEnding(session) }
            handler.post {
                session.end()
                currentCastSession = null
                listeners.toList().forEach { it.onSessionEnded(session, 0) }
            }
        }
    }

    private fun notify(event: (SessionManagerListener<Session>) -> Unit) {
        handler.post { listeners.toList().forEach(event) }
    }
}
