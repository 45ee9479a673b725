// Stand-in for com.google.firebase.FirebaseApp (firebase-common): holds the application context and each service's instance.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {
    private val services = HashMap<Class<*>, Any>()

    @Suppress("UNCHECKED_CAST")
    internal fun <T : Any> service(type: Class<T>, create: (FirebaseApp) -> T): T =
        synchronized(services) { services.getOrPut(type) { create(this) } as T }

    companion object {
        @Volatile
        private var default: FirebaseApp? = null

        /**
         * Each call replaces the default app and its services; the library returns the existing
         * one.
         */
        fun initializeApp(context: Context): FirebaseApp =
            FirebaseApp(context.applicationContext).also { default = it }

        fun getInstance(): FirebaseApp = default ?: throw IllegalStateException("FirebaseApp.initializeApp was not called")
    }
}
