/*
 * After an ad has just been shown, offers a remove-ads purchase. onResume checks the ad flag, and
 * showRemoveAdsSnack then fetches the customer's purchase info and, if ads are still enabled, the
 * store offerings. SnackEngage then decides whether to show a PurchaseSnack for the matching
 * package. Both fetches are asynchronous callbacks, so the snack appears some time after onResume
 * returns, and each failure is logged to analytics rather than shown.
 */
package com.ralvolio.haitiancreolebible.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.ralvolio.haitiancreolebible.services.AdManager
import com.ralvolio.haitiancreolebible.services.RCValues
import com.ralvolio.haitiancreolebible.snacks.PurchaseSnack
import com.ralvolio.haitiancreolebible.util.Util
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.getCustomerInfoWith
import com.revenuecat.purchases.getOfferingsWith
import org.ligi.snackengage.SnackEngage

abstract class UpSellActivity : AppCompatActivity() {

   override fun onResume() {
      super.onResume()

      if (AdManager.didJustShowAds()) {
         showRemoveAdsSnack()
      }
   }

   private fun showRemoveAdsSnack() {
      // Skipped under tests, so no purchase calls are made and no snack is built.
      if (Util.isRunningTest()) {
         return
      }

      Purchases.sharedInstance.getCustomerInfoWith(
         onError = {
            FirebaseAnalytics.getInstance(this).logEvent("GetPurchaserInfoFailed", Bundle().apply {
               putString("content", it.message)
            })
         },
         onSuccess = { purchaserInfo ->
            if (!AdManager.adsDisabled(purchaserInfo)) {
               Purchases.sharedInstance.getOfferingsWith(
                  onError = {
                     FirebaseAnalytics.getInstance(this).logEvent("GetPurchaserInfoFailed", Bundle().apply {
                        putString("content", it.message)
                     })
                  },
                  onSuccess = { offerings ->
                     offerings.getOffering("upgrade")?.availablePackages?.ifEmpty { null }?.forEach {
                        if (it.product.sku == "com.ralvolio.haitiancreolebible.removeads") {
                           // Remote-config threshold passed to the snack along with the matching
                           // package.
                           val minCountToShowRemoveAds = RCValues.int(RCValues.KEY_SHOW_REMOVE_ADS_SNACK_AFTER_OPS)
                           // The analytics event fires only when engageWhenAppropriate returns
                           // true.
                           if (SnackEngage.from(this)
                                 .withSnack(PurchaseSnack(minCountToShowRemoveAds, 10, it, this))
                                 .build()
                                 .engageWhenAppropriate()
                           ) {
                              FirebaseAnalytics.getInstance(this).logEvent("ShowedRemoveAdsSnack", Bundle())
                           }
                        }
                     }
                  })
            }
         })
   }
}
