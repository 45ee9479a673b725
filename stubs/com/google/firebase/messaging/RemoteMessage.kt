// Stand-in for com.google.firebase.messaging.RemoteMessage: keys gcm.notification.title/body make its notification, the other string entries its data.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(private val bundle: Bundle) {
    val data: Map<String, String>
        get() = bundle.keySet().filterNot { it.startsWith("gcm.") || it.startsWith("google.") }
            .mapNotNull { key -> bundle.getString(key)?.let { key to it } }.toMap()

    val notification: Notification?
        get() = if (bundle.keySet().any { it.startsWith(NOTIFICATION) }) {
            Notification(bundle.getString(NOTIFICATION + "title"), bundle.getString(NOTIFICATION + "body"))
        } else null

    class Notification internal constructor(val title: String?, val body: String?)

    private companion object {
        const val NOTIFICATION = "gcm.notification."
    }
}
