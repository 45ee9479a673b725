// Stand-in for the Appodeal ads SDK: no ad network; an interstitial is shown and closed with its callbacks delivered later on the main thread, a banner is a plain placeholder view.
package com.appodeal.ads

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

object Appodeal {
    const val INTERSTITIAL = 1
    const val BANNER_VIEW = 2
    private const val PLACEHOLDER = "appodeal-banner-placeholder"

    private val handler = Handler(Looper.getMainLooper())
    private var initializedTypes = 0
    private var bannerViewId = View.NO_ID
    private var interstitialCallbacks: InterstitialCallbacks? = null

    fun initialize(context: Context, appKey: String, adTypes: Int) {
        initializedTypes = initializedTypes or adTypes
    }

    /**
     * Any initialized type counts as loaded at once here; the SDK reports loaded only after an ad
     * arrives from the network.
     */
    fun isLoaded(adTypes: Int): Boolean = adTypes != 0 && initializedTypes and adTypes == adTypes

    fun setBannerViewId(bannerViewId: Int) {
        this.bannerViewId = bannerViewId
    }

    fun setInterstitialCallbacks(callbacks: InterstitialCallbacks?) {
        interstitialCallbacks = callbacks
    }

    fun show(activity: Activity, adTypes: Int): Boolean {
        if (!isLoaded(adTypes)) return false
        return when (adTypes) {
            INTERSTITIAL -> {
                // No ad appears: shown and closed are posted back to back to the main thread, and
                // no other callback ever fires.
                handler.post { interstitialCallbacks?.onInterstitialShown() }
                handler.post { interstitialCallbacks?.onInterstitialClosed() }
                true
            }
            BANNER_VIEW -> {
                val container = activity.findViewById<ViewGroup>(bannerViewId) ?: return false
                if (container.findViewWithTag<View>(PLACEHOLDER) == null) {
                    container.addView(TextView(activity).apply {
                        tag = PLACEHOLDER
                        text = "Ad"
                        gravity = Gravity.CENTER
                        setBackgroundColor(Color.LTGRAY)
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, (50 * resources.displayMetrics.density).toInt())
                    })
                }
                container.visibility = View.VISIBLE
                true
            }
            else -> false
        }
    }

    fun hide(activity: Activity, adTypes: Int) {
        if (adTypes != BANNER_VIEW) return
        val placeholder = activity.window.decorView.findViewWithTag<View>(PLACEHOLDER) ?: return
        (placeholder.parent as? ViewGroup)?.removeView(placeholder)
    }
}
