// Stand-in for Firebase Remote Config (firebase-config): defaults are read from the given XML resource; there is no config server, so a fetch fails and the defaults stay in force.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import org.xmlpull.v1.XmlPullParser
import java.io.IOException

class FirebaseRemoteConfig private constructor(private val app: FirebaseApp) {
    @Volatile
    private var defaults: Map<String, String> = emptyMap()

    /** Reads `<entry><key>…</key><value>…</value></entry>` pairs from the XML resource. */
    fun setDefaultsAsync(resourceId: Int): Task<Void?> {
        val values = HashMap<String, String>()
        try {
            val parser = app.applicationContext.resources.getXml(resourceId)
            var tag: String? = null
            var key: String? = null
            var value = ""
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                when (parser.eventType) {
                    XmlPullParser.START_TAG -> {
                        tag = parser.name
                        if (tag == "entry") { key = null; value = "" }
                    }
                    XmlPullParser.TEXT -> when (tag) {
                        "key" -> key = parser.text.trim()
                        "value" -> value = parser.text
                    }
                    XmlPullParser.END_TAG -> {
                        if (parser.name == "entry") key?.let { values[it] = value }
                        tag = null
                    }
                }
            }
            parser.close()
        } catch (e: Exception) {
            return Tasks.forException(e)
        }
        defaults = defaults + values
        return Tasks.forResult(null)
    }

    fun fetch(minimumFetchIntervalInSeconds: Long): Task<Void?> =
        Tasks.forException(IOException("No Remote Config server to fetch from"))

    /** Nothing was ever fetched, so no new values become active. */
    fun activate(): Task<Boolean> = Tasks.forResult(false)

    fun getString(key: String): String = defaults[key] ?: ""

    fun getLong(key: String): Long = getString(key).trim().toLongOrNull() ?: 0L

    fun getBoolean(key: String): Boolean = getString(key).trim().toBoolean()

    companion object {
        fun getInstance(): FirebaseRemoteConfig =
            FirebaseApp.getInstance().service(FirebaseRemoteConfig::class.java) { FirebaseRemoteConfig(it) }
    }
}
