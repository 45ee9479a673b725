// Stand-in for com.google.firebase.messaging.RemoteMessage: the extras notification_title/notification_body (keys of this stand-in's own) make its notification, the other string extras its data.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(private val bundle: Bundle) {
    val data: Map<String, String>
        get() = bundle.keySet().filterNot { it == TITLE || it == BODY }
            .mapNotNull { key -> bundle.getString(key)?.let { key to it } }.toMap()

    val notification: Notification?
        get() = if (bundle.containsKey(TITLE) || bundle.containsKey(BODY)) {
            Notification(bundle.getString(TITLE), bundle.getString(BODY))
        } else null

    class Notification internal constructor(val title: String?, val body: String?)

    private companion object {
        const val TITLE = "notification_title"
        const val BODY = "notification_body"
    }
}
