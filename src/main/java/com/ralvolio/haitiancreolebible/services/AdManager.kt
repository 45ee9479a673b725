/*
 * Decides whether interstitial and audio ads may run, and shows interstitials. Each gate compares
 * a remote-config timeout, in seconds, with a last-shown time kept in shared preferences, and
 * writes the new time whenever it says yes, so asking is itself a claim on the slot.
 * presentInterstitial first fetches the customer's purchase info, which also refreshes the cached
 * adsDisabled flag that canPlayAudioAd reads. The audio-ad playing state is exposed as a read-only
 * StateFlow.
 */
package com.ralvolio.haitiancreolebible.services

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.appodeal.ads.Appodeal
import com.appodeal.ads.InterstitialCallbacks
import com.google.firebase.analytics.FirebaseAnalytics
import com.ralvolio.haitiancreolebible.BibleApplication
import com.ralvolio.haitiancreolebible.util.Util
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.getCustomerInfoWith
import java.util.Date
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

object AdManager {

    private const val KEY_LAST_AUDIO_AD_DATE = "KEY_LAST_AUDIO_AD_DATE"
    /**
     * Keep this stored key text as is; changing it would lose the saved date and allow an ad at
     * once.
     */
    private const val KEY_LAST_INTERSTITIAL_DATE = "KEY_LAST_INTERSTINTIAL_DATE"

    /**
     * Cached by adsDisabled(CustomerInfo); it stays false until that runs, so audio ads are
     * allowed before purchase info arrives.
     */
    private var adsDisabled = false
    private val prefs = BibleApplication.application.getSharedPreferences("com.ralvolio.AdManager", Context.MODE_PRIVATE)
    private val _audioAdPlaying = MutableStateFlow(false)
    val audioAdPlaying = _audioAdPlaying.asStateFlow()
    /**
     * Held only in memory and read by didJustShowAds.
     */
    private var lastShowedAds: Date? = null

    internal fun canShowInterstitial(): Boolean {

        if (Util.isRunningTest()) {
            return false
        }

        if (!Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
            return false
        }

        val lastShown = prefs.getLong(KEY_LAST_INTERSTITIAL_DATE, 0)
        val timeout = RCValues.long(RCValues.KEY_INTERSTITIAL_TIMEOUT)
        // The timeout is in seconds: with 60 and a last show at 1_000_000 ms, showing is allowed
        // after 1_060_000 ms; with nothing stored, lastShown is 0, so the check passes.
        val allowedDate = Date(lastShown + (timeout * 1000))
        if (Date().after(allowedDate)) {
            // Because the time is stamped here, a caller that gets true should show the ad, or the
            // slot is spent.
            prefs.edit().putLong(KEY_LAST_INTERSTITIAL_DATE, Date().time).apply()
            return true
        }

        return false
    }

    fun canPlayAudioAd(): Boolean {

        if (adsDisabled) {
            return false
        }

        if (!RCValues.bool(RCValues.KEY_AUDIO_AD_ENABLED)) {
            return false
        }

        val lastShown = prefs.getLong(KEY_LAST_AUDIO_AD_DATE, 0)
        val timeout = RCValues.long(RCValues.KEY_AUDIO_AD_TIMEOUT)
        val allowedDate = Date(lastShown + (timeout * 1000))
        if (Date().after(allowedDate)) {
            prefs.edit().putLong(KEY_LAST_AUDIO_AD_DATE, Date().time).apply()
            return true
        }

        return false
    }

    fun adsDisabled(purchaserInfo: CustomerInfo) : Boolean {
        // Only an active "removeads" entitlement turns ads off; the result is also cached for
        // canPlayAudioAd.
        val entitlement = purchaserInfo.entitlements["removeads"]

        if (entitlement != null && entitlement.isActive) {
            adsDisabled = true
            return true
        }

        adsDisabled = false
        return false
    }

    fun didJustShowAds() : Boolean {
        val lastShowedAds = lastShowedAds
        if (lastShowedAds != null) {
            // True when the last interstitial appeared within the past 30 seconds; false if none
            // has been shown since start.
            val thirtySecondsAgo = Date(Date().time - 30000)
            return lastShowedAds.after(thirtySecondsAgo)
        }

        return false
    }

    fun presentInterstitial(activity: Activity, closed: () -> Unit) {
        // closed() runs on fetch error, when ads are removed or not allowed, or when the
        // interstitial closes or fails to show.
        Purchases.sharedInstance.getCustomerInfoWith (
            onError = {
                FirebaseAnalytics.getInstance(activity).logEvent("GetPurchaserInfoFailed", Bundle().apply {
                    putString("content", it.message)
                })
                closed()
            },
            onSuccess = {
                if (!adsDisabled(it)) {
                    // Reached only without the removeads entitlement; canShowInterstitial stamps
                    // the show time before the ad is displayed.
                    if (canShowInterstitial()) {
                        Appodeal.show(activity, Appodeal.INTERSTITIAL)

                        Appodeal.setInterstitialCallbacks(object : InterstitialCallbacks {
                            override fun onInterstitialShown() {
                                // Only this callback sets lastShowedAds, so didJustShowAds ignores
                                // ads that never appear.
                                lastShowedAds = Date()
                                FirebaseAnalytics.getInstance(activity).logEvent("appodeal_ad_impression", Bundle())
                            }

                            override fun onInterstitialClosed() {
                                closed()
                            }

                            override fun onInterstitialClicked() {}

                            override fun onInterstitialExpired() {}

                            override fun onInterstitialFailedToLoad() {}

                            override fun onInterstitialLoaded(isPrecache: Boolean) {}

                            override fun onInterstitialShowFailed() {
                                closed()
                            }
                        })
                    } else {
                        closed()
                    }
                } else {
                    closed()
                }
            }
        )
    }

    /**
     * Publishes to audioAdPlaying collectors; assigning the value it already holds emits nothing.
     */
    fun setAudioAdPlayingState(value: Boolean) {
        _audioAdPlaying.value = value
    }
}
