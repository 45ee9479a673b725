// Stand-in for SnackEngage's SnackContext and its stats: where a snack appears and how often it had the chance and was shown.
package org.ligi.snackengage

import android.content.Context
import android.view.View
import org.ligi.snackengage.snacks.Snack

class SnackContext internal constructor(val androidContext: Context, val rootView: View, val stats: SnackStats)

class SnackStats internal constructor(context: Context) {
    private val prefs = context.getSharedPreferences("snackengage", Context.MODE_PRIVATE)

    internal fun opportunities(snack: Snack): Int = prefs.getInt("${snack.getId()}.opportunities", 0)

    internal fun timesShown(snack: Snack): Int = prefs.getInt("${snack.getId()}.shows", 0)

    internal fun registerOpportunity(snack: Snack) {
        prefs.edit().putInt("${snack.getId()}.opportunities", opportunities(snack) + 1).apply()
    }

    fun registerSnackShow(snack: Snack) {
        prefs.edit().putInt("${snack.getId()}.shows", timesShown(snack) + 1).apply()
    }
}
