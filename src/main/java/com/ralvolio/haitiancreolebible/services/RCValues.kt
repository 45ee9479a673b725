/*
 * Wraps Firebase Remote Config for the app, setting bundled defaults and starting one fetch when
 * the object is first used. Values are read through typed getters by key. A getter returns the
 * activated value when one exists, otherwise the default from the XML resource. Fetched values
 * take effect only after activate runs in the fetch callback, so reads made before then still see
 * the defaults or earlier activated values.
 */
package com.ralvolio.haitiancreolebible.services

import android.util.Log
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.ralvolio.haitiancreolebible.R

object RCValues {
    private const val TAG = "RCValues"
    private val remoteConfig = FirebaseRemoteConfig.getInstance()

    const val KEY_AUDIO_ENABLED = "audio_enabled"
    const val KEY_AUDIO_AD_ENABLED = "audio_ad_enabled"
    const val KEY_AUDIO_AD_TIMEOUT = "audio_ad_timeout"
    const val KEY_BIBLE_LINK = "bible_link"
    const val KEY_INTERSTITIAL_TIMEOUT = "interstitial_timeout"
    const val KEY_SHARE_APP_LINK = "share_app_link"
    const val KEY_SHOW_ADS_ON_AUDIO_COMPLETE = "show_ads_on_audio_complete"
    const val KEY_SHOW_REVIEW_AFTER_OPS = "show_review_after_ops"
    const val KEY_SHOW_REMOVE_ADS_SNACK_AFTER_OPS = "show_remove_ads_snack_after_ops"

    init {
        loadDefaultValues()
        fetchCloudValues()
    }

    private fun loadDefaultValues() {
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
    }

    /**
     * 43200 is 12 × 3600 seconds; a cached fetch younger than that is reused instead of contacting
     * the server.
     */
    private fun fetchCloudValues() {
        // cacheExpirationSeconds is set to cacheExpiration here, indicating the next fetch request
        // will use fetch data from the Remote Config service, rather than cached parameter values,
        // if cached parameter values are more than cacheExpiration seconds old.
        val cacheExpiration: Long = 43200 // 12 hours in seconds.
        remoteConfig.fetch(cacheExpiration)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Log.d(TAG, "Config params updated: ${task.result}")
                    // Fetched values stay unused until this call; on failure the defaults or
                    // previously activated values remain in effect.
                    remoteConfig.activate()
                } else {
                    Log.d(TAG, "Config params failed to update")
                }
            }
    }

    fun string(key : String) : String {
        return remoteConfig.getString(key)
    }

    fun int(key: String) : Int {
        // Remote Config stores integers as longs; toInt keeps only the low 32 bits, so a value
        // above Int.MAX_VALUE wraps around.
        return remoteConfig.getLong(key).toInt()
    }

    fun long(key: String) : Long {
        return remoteConfig.getLong(key)
    }

    fun bool(key: String) : Boolean {
        return remoteConfig.getBoolean(key)
    }
}
