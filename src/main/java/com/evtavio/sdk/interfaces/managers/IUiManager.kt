/*
 * Builds the ad views and announces when a banner is displayed.
 */
package com.evtavio.sdk.interfaces.managers

import android.content.Context
import android.view.View
import com.evtavio.sdk.data.models.AdConfiguration
import com.evtavio.sdk.data.models.CompanionBanner
import com.evtavio.sdk.data.models.InternalAudioAd

interface IUiManager {
    /**
     * OpenMeasurementManager reads the eight values as banner, banner view, ad, skip button,
     * countdown, progress bar, report button and info icon.
     */
    var onBannerDisplayed: MutableList<(CompanionBanner?, View?, InternalAudioAd?, View?, View?, View?, View?, View?) -> Unit>

    fun initializeUiElements(context: Context, configuration: AdConfiguration?)
}
