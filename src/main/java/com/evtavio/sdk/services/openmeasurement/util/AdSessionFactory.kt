/*
 * Builds a native Open Measurement ad session for audio ads from a fixed audible configuration. It
 * also uses a partner named with the given version, one verification script resource per usable
 * node, and the OM JavaScript SDK text read from assets. Nodes whose resource URL cannot be parsed
 * are dropped without error. Unless the ad is a backup banner, the overlay controls become
 * friendly obstructions and the main view is registered. The session is returned unstarted, for
 * the caller to start.
 */
package com.evtavio.sdk.services.openmeasurement.util

import android.content.Context
import android.view.View

import com.evtavio.sdk.data.models.VerificationNode
import com.iab.omid.library.audiomob.adsession.AdSession
import com.iab.omid.library.audiomob.adsession.AdSessionConfiguration
import com.iab.omid.library.audiomob.adsession.AdSessionContext
import com.iab.omid.library.audiomob.adsession.CreativeType
import com.iab.omid.library.audiomob.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.audiomob.adsession.ImpressionType
import com.iab.omid.library.audiomob.adsession.Owner
import com.iab.omid.library.audiomob.adsession.Partner
import com.iab.omid.library.audiomob.adsession.VerificationScriptResource

import java.net.URL

object AdSessionFactory {
  val TAG = "Evtavio"

  @Throws(Exception::class)
  fun getNativeAdSession(context: Context, customReferenceData: String?, verificationNodes: List<VerificationNode>, version: String?, view: View?, skipButton: View?, countdownText: View?, adProgressBar: View?, reportButton: View?, infoIcon: View?, isBackupBanner: Boolean): AdSession {
    // Impression owner and media-events owner are both NATIVE, and the last argument leaves
    // verification scripts not isolated.
    val config = AdSessionConfiguration.createAdSessionConfiguration(
      CreativeType.AUDIO,
      ImpressionType.AUDIBLE,
      Owner.NATIVE,
      Owner.NATIVE,
      false
    )

    val partner = Partner.createPartner("Evtavio", version)
    val verificationScriptResources: MutableList<VerificationScriptResource> = mutableListOf()
    verificationNodes.forEach {
      // The try sits inside the loop, so a malformed URL drops only that node's resource and the
      // others are still used.
      try {
        verificationScriptResources.addAll(getVerificationScriptResources(it.resource, it.parameters, it.vendor))
      } catch (e: Exception) { }
    }

    // The content URL argument is null. The script resource list may be empty if every node
    // failed.
    val adSessionContext = AdSessionContext.createNativeAdSessionContext(
      partner,
      JsSdkFactory.getJsSdk(context),
      verificationScriptResources,
      null,
      customReferenceData
    )

    val adSession = AdSession.createAdSession(config, adSessionContext)

    // For a backup banner, no obstructions are added and no ad view is registered.
    if (!isBackupBanner) {
      addFriendlyObstruction(adSession, skipButton, "Banner skip button")
      addFriendlyObstruction(adSession, countdownText, "Banner countdown text")
      addFriendlyObstruction(adSession, adProgressBar, "Banner progress bar")
      addFriendlyObstruction(adSession, reportButton, "Banner report button")
      addFriendlyObstruction(adSession, infoIcon, "Banner report info icon")
      registerAdView(view, adSession)
    }

    return adSession
  }

  /**
   * A null view is ignored. A view with zero width or height is checked again once the posted
   * block runs; if it still has no size, it is never registered. Exceptions are swallowed so that
   * the session is still returned.
   */
  private fun registerAdView(view: View?, adSession: AdSession) {
    if (view == null) return
    try {
      if (view.width == 0 || view.height == 0) {
        // Wait for layout before registering a view that has no size yet
        view.post {
          if (view.width > 0 && view.height > 0) {
            adSession.registerAdView(view)
          }
        }
      } else {
        adSession.registerAdView(view)
      }
    } catch (e: Exception) {
    }
  }

  /**
     * Generates an URL object from a string URL.
     */
  @Throws(Exception::class)
  fun getURL(url: String): URL {
    // URL throws for a malformed string, and the per-node catch in getNativeAdSession absorbs it.
    return URL(url)
  }

  @Throws(Exception::class)
  private fun getVerificationScriptResources(resourcesUrl: String, params: String?, vendorKey: String?): List<VerificationScriptResource> {
    // Null or empty params use the variant without parameters, which ignores vendorKey. For
    // example, params "" gives a resource with no vendor key.
    val verificationScriptResource: VerificationScriptResource = if (params.isNullOrEmpty()) {
      VerificationScriptResource.createVerificationScriptResourceWithoutParameters(getURL(resourcesUrl))
    } else {
      VerificationScriptResource.createVerificationScriptResourceWithParameters(vendorKey, getURL(resourcesUrl), params)
    }
    return listOf(verificationScriptResource)
  }

  /**
   * A null view is skipped, so missing controls need no checks at the call sites.
   */
  private fun addFriendlyObstruction(adSession: AdSession, view: View?, reason: String) {
    if (view != null) {
      adSession.addFriendlyObstruction(view, FriendlyObstructionPurpose.OTHER, reason)
    }
  }
}
