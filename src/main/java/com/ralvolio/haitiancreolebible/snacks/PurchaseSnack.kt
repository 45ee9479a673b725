/*
 * Offers a RevenueCat package for purchase. The snack's text is the product description and its
 * action label is the formatted price. It appears only after numOfOps opportunities and at most
 * numOfTries times. Tapping the action calls engage(), which starts the purchase on the activity.
 * Failures other than a user cancel are shown in a toast and logged to analytics.
 */
package com.ralvolio.haitiancreolebible.snacks

import android.app.Activity
import android.os.Bundle
import android.widget.Toast
import com.google.firebase.analytics.FirebaseAnalytics
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.purchasePackageWith
import org.ligi.snackengage.conditions.AfterNumberOfOpportunities
import org.ligi.snackengage.conditions.WithLimitedNumberOfTimes
import org.ligi.snackengage.snacks.BaseSnack

class PurchaseSnack(numOfOps: Int = 20, numOfTries: Int = 5, private val pack: Package, private val activity: Activity) : BaseSnack() {
    init {
        withConditions(AfterNumberOfOpportunities(numOfOps), WithLimitedNumberOfTimes(numOfTries))
        withDuration(0)
    }

    override fun getText(): String {
        return pack.product.description
    }

    override fun getActionText(): String {
        return pack.product.price.formatted
    }

    override fun engage() {
        super.engage()
        // Runs after the base engage() so the snack's own engagement handling happens first.
        Purchases.sharedInstance.purchasePackageWith(
            activity,
            pack,
            { error, userCancelled ->
                if(!userCancelled) {
                    // A cancel by the user is not treated as a failure, so it shows no toast and
                    // logs no event.
                    Toast.makeText(activity, error.message, Toast.LENGTH_LONG).show()
                    FirebaseAnalytics.getInstance(activity).logEvent("PurchasePackageFailed", Bundle().apply { putString("content", error.message) })
                }
            },
            { product, purchaserInfo ->
            }
        )
    }

    override fun getId(): String {
        return "PURCHASE_SNACK"
    }
}
