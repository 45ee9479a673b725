// Stand-in for SnackEngage's Snack and BaseSnack: a snack shown as a material Snackbar whose action calls engage().
package org.ligi.snackengage.snacks

import com.google.android.material.snackbar.Snackbar
import org.ligi.snackengage.SnackContext
import org.ligi.snackengage.conditions.SnackCondition

interface Snack {
    fun getId(): String
    fun opportunity(snackContext: SnackContext): Boolean
}

abstract class BaseSnack : Snack {
    protected lateinit var snackContext: SnackContext
    protected val conditionList = ArrayList<SnackCondition>()
    private var duration = Snackbar.LENGTH_INDEFINITE

    fun withConditions(vararg conditions: SnackCondition) = apply { conditionList += conditions }

    fun withDuration(duration: Int) = apply { this.duration = duration }

    abstract fun getText(): String

    abstract fun getActionText(): String

    /** Shows the snack when every condition allows it. */
    override fun opportunity(snackContext: SnackContext): Boolean {
        this.snackContext = snackContext
        if (conditionList.any { !it.isAppropriate(snackContext, this) }) return false
        Snackbar.make(snackContext.rootView, getText(), duration).setAction(getActionText()) { engage() }.show()
        snackContext.stats.registerSnackShow(this)
        return true
    }

    open fun engage() {}
}
