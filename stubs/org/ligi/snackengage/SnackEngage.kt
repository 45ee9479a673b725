// Stand-in for SnackEngage (org.ligi:snackengage): offers each snack an opportunity, counted in SharedPreferences, until one is shown.
package org.ligi.snackengage

import android.app.Activity
import android.view.View
import org.ligi.snackengage.snacks.Snack

class SnackEngage private constructor(private val snackContext: SnackContext, private val snacks: List<Snack>) {
    /** True when a snack took its opportunity. */
    fun engageWhenAppropriate(): Boolean = snacks.any { snack ->
        snackContext.stats.registerOpportunity(snack)
        snack.opportunity(snackContext)
    }

    class Builder internal constructor(private val snackContext: SnackContext) {
        private val snacks = ArrayList<Snack>()

        fun withSnack(snack: Snack) = apply { snacks += snack }
        fun build() = SnackEngage(snackContext, snacks.toList())
    }

    companion object {
        fun from(activity: Activity) =
            Builder(SnackContext(activity, activity.findViewById<View>(android.R.id.content)!!, SnackStats(activity)))
    }
}
