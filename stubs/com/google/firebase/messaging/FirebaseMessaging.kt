// Stand-in for Firebase Cloud Messaging topics (firebase-messaging): subscriptions are kept in memory per FirebaseApp.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp

class FirebaseMessaging private constructor() {
    private val topics = LinkedHashSet<String>()

    /** The topics this app is subscribed to. */
    val subscribedTopics: Set<String>
        get() = synchronized(topics) { topics.toSet() }

    fun subscribeToTopic(topic: String): Task<Void?> = change(topic) { topics.add(it) }

    fun unsubscribeFromTopic(topic: String): Task<Void?> = change(topic) { topics.remove(it) }

    private fun change(topic: String, update: (String) -> Unit): Task<Void?> {
        synchronized(topics) { update(topic) }
        return Tasks.forResult(null)
    }

    companion object {
        fun getInstance(): FirebaseMessaging =
            FirebaseApp.getInstance().service(FirebaseMessaging::class.java) { FirebaseMessaging() }
    }
}
