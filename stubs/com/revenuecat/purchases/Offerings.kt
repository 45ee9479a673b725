// Stand-in for RevenueCat's Offerings, Offering, Package, StoreProduct and Price: what the store offers.
package com.revenuecat.purchases

import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

class Offerings internal constructor(private val all: Map<String, Offering>) {
    fun getOffering(identifier: String): Offering? = all[identifier]
}

class Offering internal constructor(val availablePackages: List<Package>)

class Package internal constructor(val product: StoreProduct)

class StoreProduct internal constructor(val sku: String, val title: String, val description: String, val price: Price)

class Price internal constructor(val amountMicros: Long, val currencyCode: String) {
    /**
     * Formats with the US locale, whereas RevenueCat gives the store's own localized price string.
     */
    val formatted: String
        get() = NumberFormat.getCurrencyInstance(Locale.US)
            .apply { currency = Currency.getInstance(currencyCode) }
            .format(amountMicros / 1_000_000.0)
}
