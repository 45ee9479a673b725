// Stand-in for SnackEngage's conditions: SnackCondition, AfterNumberOfOpportunities, WithLimitedNumberOfTimes.
package org.ligi.snackengage.conditions

import org.ligi.snackengage.SnackContext
import org.ligi.snackengage.snacks.Snack

interface SnackCondition {
    fun isAppropriate(context: SnackContext, snack: Snack): Boolean
}

/** Met once more than `times` opportunities have been counted for the snack. */
class AfterNumberOfOpportunities(private val times: Int) : SnackCondition {
    override fun isAppropriate(context: SnackContext, snack: Snack) = context.stats.opportunities(snack) > times
}

/** Met while the snack has been shown fewer than `times` times. */
class WithLimitedNumberOfTimes(private val times: Int) : SnackCondition {
    override fun isAppropriate(context: SnackContext, snack: Snack) = context.stats.timesShown(snack) < times
}
