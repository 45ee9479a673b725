// Stand-in for RevenueCat's CustomerInfo and EntitlementInfo: what the customer is entitled to.
package com.revenuecat.purchases

import java.util.Date

class CustomerInfo internal constructor(val entitlements: Map<String, EntitlementInfo>)

/** Active until its expiration date; one without a date never expires. */
class EntitlementInfo(val expirationDate: Date?) {
    val isActive: Boolean
        get() = expirationDate?.after(Date()) ?: true
}
