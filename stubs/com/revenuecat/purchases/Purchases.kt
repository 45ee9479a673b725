// Stand-in for RevenueCat Purchases: no store; the customer holds only the entitlements in `entitlements` (none unless a test adds one) and every purchase fails.
package com.revenuecat.purchases

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class Purchases private constructor(packageName: String) {
    /** Entitlements the customer holds, by identifier. Nothing here ever adds one. */
    val entitlements = HashMap<String, EntitlementInfo>()

    private val handler = Handler(Looper.getMainLooper())
    private val removeAds = StoreProduct("$packageName.removeads", "Remove ads", "Removes all ads from the app.", Price(2_990_000, "USD"))

    internal fun customerInfo() = CustomerInfo(HashMap(entitlements))

    internal fun offerings() = Offerings(mapOf("upgrade" to Offering(listOf(Package(removeAds)))))

    /** Answers arrive later on the main thread. */
    internal fun answer(block: () -> Unit) {
        handler.post(block)
    }

    companion object {
        lateinit var sharedInstance: Purchases
            private set

        fun configure(context: Context, apiKey: String): Purchases =
            Purchases(context.packageName).also { sharedInstance = it }
    }
}

class PurchasesError internal constructor(val message: String)

/** The record of a completed purchase; none completes here. */
class StoreTransaction private constructor()

fun Purchases.getCustomerInfoWith(onError: (PurchasesError) -> Unit, onSuccess: (CustomerInfo) -> Unit) =
    answer { onSuccess(customerInfo()) }

fun Purchases.getOfferingsWith(onError: (PurchasesError) -> Unit, onSuccess: (Offerings) -> Unit) =
    answer { onSuccess(offerings()) }

fun Purchases.restorePurchasesWith(onError: (PurchasesError) -> Unit, onSuccess: (CustomerInfo) -> Unit) =
    answer { onSuccess(customerInfo()) }

fun Purchases.purchasePackageWith(
    activity: Activity,
    packageToPurchase: Package,
    onError: (error: PurchasesError, userCancelled: Boolean) -> Unit,
    onSuccess: (storeTransaction: StoreTransaction, customerInfo: CustomerInfo) -> Unit,
) = answer { onError(PurchasesError("No store to buy ${packageToPurchase.product.sku} from"), false) }
